#!/usr/bin/env python3
"""Build step that Maven runs in generate-sources (see pom.xml).

Maven puts no AAR on a class path, and Debian's aapt (aapt1) makes R: this unpacks every AAR's
classes into target/classes, rewrites the aapt2-only syntax of their res for aapt1, runs aapt for
the app and every library package, compiles the R classes, and tells Robolectric where the
manifest and the resource table are.
"""
import glob, io, os, re, shutil, subprocess, zipfile

TARGET = os.path.abspath("target")
CLASSES, RES, GEN = TARGET + "/classes", TARGET + "/aar-res", TARGET + "/gen"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
APK = TARGET + "/resources.ap_"
# android:lStar (API 31) is unknown to the API 29 framework-res.apk: aapt gets a known attr that
# sorts at the same place, and R gets the real id back.
LSTAR, LSTAR_STANDIN = "0x01010647", "fontVariationSettings"


def rewrite(folder, text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name + "<", value + "<").replace('"@macro/' + name + '"', '"' + value + '"')
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    if folder.startswith("values"):
        text = re.sub(r"\s*<macro name=.*?</macro>", "", text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'<attr (format="[^"]*" )?name="android:([^"]+)"( format="[^"]*")?',
                      r'<attr name="android:\2"', text)
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android:%s"/>' % LSTAR_STANDIN)
    return text


def unpack(aar, packages, res_dirs):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        entries = z.namelist()
        for entry in entries:
            if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(CLASSES)
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
        res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
        macros = {}
        for entry in res:
            if entry.startswith("res/values"):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode()))
        for _ in range(3):  # macros that name other macros
            macros = {k: macros.get(v[7:], v) if v.startswith("@macro/") else v for k, v in macros.items()}
        for entry in res:
            folder = entry.split("/")[1]
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) >= 30:
                continue
            out = os.path.join(RES, name, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(entry)
            if entry.endswith(".xml"):
                data = rewrite(folder, data.decode(), macros).encode()
            with open(out, "wb") as f:
                f.write(data)
        if res:
            res_dirs.append(os.path.join(RES, name, "res"))


def main():
    for folder in (RES, GEN):
        shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(GEN)
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(TARGET + "/aars/*.aar")):
        unpack(aar, packages, res_dirs)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-S", "src/main/res"]
    for folder in res_dirs:
        command += ["-S", folder]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))), "-J", GEN, "-F", APK]
    subprocess.run(command, check=True)
    sources = glob.glob(GEN + "/**/R.java", recursive=True)
    for source in sources:
        with open(source) as f:
            text = f.read()
        index = re.search(r"ColorStateListItem_android_%s = (\d+);" % LSTAR_STANDIN, text)
        if index:
            array = re.search(r"int\[\] ColorStateListItem = \{([^}]*)\}", text)
            ids = [i.strip() for i in array.group(1).split(",")]
            ids[int(index.group(1))] = LSTAR
            text = text[:array.start(1)] + ", ".join(ids) + text[array.end(1):]
            text = text.replace("ColorStateListItem_android_" + LSTAR_STANDIN, "ColorStateListItem_android_lStar")
        with open(source, "w") as f:
            f.write(text)
    subprocess.run(["javac", "-nowarn", "-d", CLASSES] + sources, check=True)
    os.makedirs(CLASSES + "/com/android/tools", exist_ok=True)
    with open(CLASSES + "/com/android/tools/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valmerix.timeclock\n"
                % (MANIFEST, APK))


main()
