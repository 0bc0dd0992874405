#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources): puts the classes of every AAR on the class
path, links the app's and the libraries' resources with Debian's aapt against framework-res.apk,
writes R classes for the app and for each library package, and tells Robolectric where the
resource APK and the manifest are."""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
WORK = os.path.join(T, "android")
GEN = os.path.join(T, "generated-sources", "r")
CLASSES = os.path.join(T, "classes")
TEST_CLASSES = os.path.join(T, "test-classes")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
APP_PACKAGE = "eu.zalsato.app"
# aapt for API 29 knows no qualifier or attribute of API 30+; those folders repeat lower ones.
NEW_API = re.compile(r"-v(\d+)$")


def aars(kind):
    folder = os.path.join(T, "aars", kind)
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".aar")) if os.path.isdir(folder) else []


def stamp():
    h = hashlib.sha256()
    for path in [MANIFEST, __file__] + aars("all"):
        h.update(path.encode()); h.update(str(os.path.getmtime(path)).encode())
    for base, _, files in sorted(os.walk(RES)):
        for f in sorted(files):
            p = os.path.join(base, f)
            h.update(p.encode()); h.update(str(os.path.getmtime(p)).encode())
    return h.hexdigest()


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as inner:
                    for entry in inner.namelist():
                        if entry.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                            continue
                        inner.extract(entry, dest)


def library(aar, dest):
    """Extracts res/, R.txt and the manifest's package; returns (package, res dir or None, R.txt or None)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(dest, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        for entry in names:
            if not entry.startswith("res/") or entry.endswith("/"):
                continue
            folder = entry.split("/")[1]
            m = NEW_API.search(folder)
            if m and int(m.group(1)) >= 30 and not folder.startswith("layout"):
                continue
            target = os.path.join(out, entry)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            data = z.read(entry)
            if folder.startswith("values") and entry.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = "\n".join(l for l in text.split("\n") if '<attr name="android:lStar"' not in l)
                data = text.encode("utf-8")
            with open(target, "wb") as f:
                f.write(data)
        rtxt = None
        if "R.txt" in names:
            rtxt = os.path.join(out, "R.txt")
            os.makedirs(out, exist_ok=True)
            with open(rtxt, "wb") as f:
                f.write(z.read("R.txt"))
    res = os.path.join(out, "res")
    return package, (res if os.path.isdir(res) else None), rtxt


def read_symbols(path):
    """Final ids by (type, name) from aapt's R.txt."""
    ids = {}
    for line in open(path):
        parts = line.split()
        if len(parts) >= 4 and parts[0] == "int" and parts[1] != "styleable":
            ids[(parts[1], parts[2])] = parts[3]
    return ids


def library_r(package, rtxt, final):
    """R class of one library: its own symbols with the app's final ids; styleables keep framework
    attribute ids and are sorted by id, as obtainStyledAttributes expects."""
    types, styleables, current = {}, [], None
    for line in open(rtxt):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, typ, name, value = parts
        if typ == "styleable" and kind == "int[]":
            values = [v.strip() for v in value.strip().strip("{}").split(",") if v.strip()]
            current = [name, values, {}]
            styleables.append(current)
        elif typ == "styleable" and current is not None and name.startswith(current[0] + "_"):
            current[2][int(value)] = name[len(current[0]) + 1:]
        elif typ != "styleable":
            types.setdefault(typ, []).append((name, final.get((typ, name), value.strip())))
    out = ["package %s;" % package, "", "public final class R {"]
    for typ, entries in sorted(types.items()):
        out.append("  public static final class %s {" % typ)
        out += ["    public static final int %s = %s;" % e for e in entries]
        out.append("  }")
    out.append("  public static final class styleable {")
    for name, values, children in styleables:
        attrs = []
        for index, child in sorted(children.items()):
            lib_value = values[index] if index < len(values) else "0"
            value = lib_value if child.startswith("android_") else final.get(("attr", child), lib_value)
            attrs.append((int(value, 16), child))
        attrs.sort()
        out.append("    public static final int[] %s = { %s };" % (name, ", ".join("0x%08x" % a for a, _ in attrs)))
        out += ["    public static final int %s_%s = %d;" % (name, child, i) for i, (_, child) in enumerate(attrs)]
    out += ["  }", "}", ""]
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(out))
    return path


def main():
    key = stamp()
    stamp_file = os.path.join(WORK, "stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == key and os.path.isdir(os.path.join(CLASSES, "eu")):
        print("android.py: resources up to date")
        return
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK); os.makedirs(GEN)
    main_aars = aars("main")
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack_classes(aar, CLASSES)
    for aar in aars("all"):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, TEST_CLASSES)

    libs = [library(aar, os.path.join(WORK, "libs")) for aar in main_aars]
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", RES]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-F", os.path.join(WORK, "resources.ap_"), "-m", "-J", GEN, "--output-text-symbols", WORK]
    subprocess.run(cmd, check=True)

    final = read_symbols(os.path.join(WORK, "R.txt"))
    sources = [os.path.join(GEN, *APP_PACKAGE.split("."), "R.java")]
    done = {APP_PACKAGE}
    for package, _, rtxt in libs:
        if rtxt and package not in done:
            done.add(package)
            sources.append(library_r(package, rtxt, final))
    subprocess.run(["javac", "-nowarn", "-d", CLASSES, "--release", "17"] + sources, check=True)

    config = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(WORK, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    with open(stamp_file, "w") as f:
        f.write(key)
    print("android.py: linked %d libraries, %d R classes" % (len(libs), len(sources)))


if __name__ == "__main__":
    sys.exit(main())
