#!/usr/bin/env python3
"""Build step: puts the classes of the copied AARs on the class path, which Maven can't do.

Usage: aar.py AAR_DIR CLASSES_DIR TEST_CLASSES_DIR
Each AAR's classes.jar is unpacked into CLASSES_DIR (androidx.test's monitor, which only Robolectric
needs, into TEST_CLASSES_DIR), and an R class is compiled for each AAR from its R.txt, with unique
non-zero 0x7f ids: the same type and name get the same id in every package, as in an app's merged R.
"""
import io, os, re, subprocess, sys, zipfile

aar_dir, classes, test_classes = sys.argv[1:4]
src = os.path.join(os.path.dirname(os.path.abspath(classes)), "aar-r")
ids, types = {}, {}


def rid(typ, name):
    if (typ, name) not in ids:
        t = types.setdefault(typ, [len(types) + 1, 0])
        ids[(typ, name)] = 0x7F000000 | t[0] << 16 | t[1]
        t[1] += 1
    return ids[(typ, name)]


sources = []
for f in sorted(os.listdir(aar_dir)):
    if not f.endswith(".aar"):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, f)) as aar:
        names = aar.namelist()
        out = test_classes if f.startswith("monitor-") else classes
        if "classes.jar" in names:
            with zipfile.ZipFile(io.BytesIO(aar.read("classes.jar"))) as jar:
                jar.extractall(out, [n for n in jar.namelist() if not n.startswith("META-INF/")])
        if "R.txt" not in names:
            continue
        pkg = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
        by_type = {}
        for line in aar.read("R.txt").decode().splitlines():
            m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
            if not m:
                continue
            kind, typ, name, value = m.groups()
            if kind == "int[]":
                field = "public static int[] %s = %s;" % (name, value)
            elif typ == "styleable":
                field = "public static int %s = %s;" % (name, value)
            else:
                field = "public static int %s = 0x%08x;" % (name, rid(typ, name))
            by_type.setdefault(typ, []).append(field)
    body = "".join("  public static final class %s {\n    %s\n  }\n" % (t, "\n    ".join(fs)) for t, fs in by_type.items())
    path = os.path.join(src, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as o:
        o.write("package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))
    sources.append(path)

os.makedirs(classes, exist_ok=True)
if sources:
    subprocess.run(["javac", "-nowarn", "-d", classes] + sources, check=True)
