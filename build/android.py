"""Joins the AARs into the Maven build, run by exec-maven-plugin at generate-sources.

Maven has no unarchiver for AARs: each AAR's classes.jar and libs/*.jar are unzipped into
target/classes. One aapt (aapt1) run then links the app's res with every AAR's res against
Debian's framework-res.apk: it writes an R.java for each library package and the resource
package that Robolectric loads. The app's own R.java stays the first commit's; the build fails
when an id that aapt gave differs from the number written there.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = "src/main/java/com/melmevan/translator/R.java"
T = "target"
RES = os.path.join(T, "android", "res")
GEN = os.path.join(T, "generated-sources", "r")


def public_framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:attr/(\w+): flags=0x4", out))


def fix_xml(text, public):
    """aapt1 knows API 29: drop newer framework attributes and the <id> shorthand."""
    def keep(name):
        return name in public
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if keep(m.group(1)) else "", text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                  lambda m: m.group(0) if keep(m.group(1)) else "", text, flags=re.S)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if keep(m.group(1)) else "", text)
    return re.sub(r'<id name="', '<item type="id" name="', text)


def main():
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    shutil.rmtree(RES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    public = public_framework_attrs()
    packages, res_dirs = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(classes)
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res:
                continue
            out = os.path.join(RES, name)
            for entry in res:
                folder = entry.split("/")[1]
                level = re.search(r"-v(\d+)", folder)
                if level and int(level.group(1)) >= 30:
                    continue
                dest = os.path.join(out, *entry.split("/")[1:])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = fix_xml(data.decode(), public).encode()
                with open(dest, "wb") as f:
                    f.write(data)
            res_dirs.append(out)
    packages = sorted(set(packages) - {"com.melmevan.translator"})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--extra-packages", ":".join(packages),
            "-F", os.path.join(T, "android", "resources.ap_")]
    subprocess.run(cmd, check=True)
    check_ids()


def check_ids():
    """Every id of the first commit's R.java must be the one that aapt gave."""
    made = os.path.join(GEN, "com", "melmevan", "translator", "R.java")
    given = open(APP_R).read()
    linked = {}
    kind = None
    for line in open(made):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)=0x([0-9a-f]+);", line)
        if m:
            linked[(kind, m.group(1))] = int(m.group(2), 16)
    kind, bad = None, []
    for line in given.splitlines():
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (\d+);", line)
        if m and (kind, m.group(1)) in linked and linked[(kind, m.group(1))] != int(m.group(2)):
            bad.append(f"R.{kind}.{m.group(1)}: {m.group(2)} in R.java, {linked[(kind, m.group(1))]} linked")
    os.remove(made)
    if bad:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(bad))


main()
