#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources).

Maven puts no AAR on a class path and has no aapt step, so this script:
- extracts each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes);
- merges the AARs' res (after rewriting what Debian's aapt 10 cannot read) and runs aapt once against
  the API-29 framework-res.apk, giving the app's R, one R per library package and the resources .ap_;
- writes the test_config.properties that points Robolectric at the .ap_ and the manifest.

Usage: android_build.py BASEDIR BUILDDIR FRAMEWORK_APK PACKAGE
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, build, framework, package = sys.argv[1:5]

android = os.path.join(build, "android")
aar_root = os.path.join(android, "aar")
gen_r = os.path.join(build, "generated-sources", "r")
classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
main_src = os.path.join(base, "src", "main")


def read_list(name):
    path = os.path.join(android, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def extract_classes(aar, dest_dir, record):
    """Copies the AAR's classes.jar and libs/*.jar entries into dest_dir."""
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                for entry in j.infolist():
                    name = entry.filename
                    if entry.is_dir() or name.startswith("META-INF/MANIFEST") or name.endswith("module-info.class"):
                        continue
                    target = os.path.join(dest_dir, name)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as out:
                        out.write(j.read(entry))
                    record.append(target)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(aar_root, name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        fix_res(os.path.join(dest, "res"))
    return dest


API_QUALIFIER = re.compile(r"-v(\d+)$")


def fix_res(res):
    """Rewrites library resources into what aapt 10 reads."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = API_QUALIFIER.search(d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for d in os.listdir(res):
        if not d.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)</dimen>',
                         r'<item type="dimen" format="float" name="\1">\2</item>', new)
            new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            # android:lStar is an API 31 attribute that the API-29 framework lacks.
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = new.replace('<item name="android:lStar">', '<item name="lStar">')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def declared_ids(res_dirs, out_res):
    """Declares every @id/x of every res folder, as aapt 1 wants an id before its first use."""
    ids = set()
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml"):
                    text = open(os.path.join(root, f), encoding="utf-8", errors="replace").read()
                    ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', text))
    os.makedirs(os.path.join(out_res, "values"), exist_ok=True)
    with open(os.path.join(out_res, "values", "ids.xml"), "w") as out:
        out.write("<resources>\n")
        for i in sorted(ids):
            out.write('    <item type="id" name="%s"/>\n' % i)
        out.write("</resources>\n")


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(pkg, lib_symbols, app_symbols):
    lines = ["package %s;\n\npublic final class R {" % pkg]
    by_type = {}
    for (rtype, name), (jtype, _) in lib_symbols.items():
        by_type.setdefault(rtype, []).append((name, jtype))
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype in sorted(by_type[rtype]):
            entry = app_symbols.get((rtype, name))
            if entry is None and "_android_" in name:
                # An android: attribute dropped from a styleable stands on the app attribute of its name.
                entry = app_symbols.get((rtype, name.replace("_android_", "_")))
            if entry is None:
                continue
            lines.append("    public static %s %s = %s;" % (jtype, name, entry[1]))
        lines.append("  }")
    lines.append("}\n")
    folder = os.path.join(gen_r, *pkg.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines))


def aar_package(dest):
    text = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', text).group(1)


def main():
    os.makedirs(aar_root, exist_ok=True)
    record = []
    main_aars = read_list("aars-main.txt")
    test_aars = read_list("aars-test.txt")
    old_entries = os.path.join(android, "extracted.txt")
    if os.path.exists(old_entries):
        for p in open(old_entries).read().split("\n"):
            if p and os.path.exists(p):
                os.remove(p)
    for aar in main_aars:
        extract_classes(aar, classes, record)
    for aar in test_aars:
        extract_classes(aar, test_classes, record)
    open(old_entries, "w").write("\n".join(record))

    unpacked = [unpack(a) for a in main_aars]
    res_dirs = [os.path.join(main_src, "res")] + [os.path.join(d, "res") for d in unpacked
                                                 if os.path.isdir(os.path.join(d, "res"))]
    ids_res = os.path.join(android, "ids-res")
    declared_ids(res_dirs, ids_res)

    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(gen_r, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(main_src, "AndroidManifest.xml"),
           "-I", framework, "-J", gen_r,
           "--output-text-symbols", android,
           "-F", os.path.join(android, "resources.ap_")]
    for r in res_dirs + [ids_res]:
        cmd += ["-S", r]
    assets = os.path.join(main_src, "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    app_symbols = read_symbols(os.path.join(android, "R.txt"))
    done = {package}
    for d in unpacked:
        pkg = aar_package(d)
        rtxt = os.path.join(d, "R.txt")
        if pkg in done or not os.path.exists(rtxt):
            continue
        done.add(pkg)
        write_library_r(pkg, read_symbols(rtxt), app_symbols)

    os.makedirs(os.path.join(test_classes, "com", "android", "tools"), exist_ok=True)
    with open(os.path.join(test_classes, "com", "android", "tools", "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\n" % os.path.join(android, "resources.ap_"))
        out.write("android_merged_manifest=%s\n" % os.path.join(main_src, "AndroidManifest.xml"))
        out.write("android_merged_assets=%s\n" % assets)
        out.write("android_custom_package=%s\n" % package)
    os.makedirs(os.path.join(build, "run", "data", "data", package), exist_ok=True)


main()
