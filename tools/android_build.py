"""The Android steps of the Maven build, for what the Android Gradle plug-in would have done.

  android_build.py aars AAR_FILES_DIR OUT_DIR CLASSES_DIR
      unpacks each .aar into OUT_DIR/<name>/ and its classes.jar (and libs/*.jar) into CLASSES_DIR.
  android_build.py app APP_DIR AARS_DIR
      copies the app's source files named in APP_DIR/sources.txt into target/app-src (so that javac
      sees no other file of the tree), rewrites the AARs' resources into the forms that Debian's
      aapt reads, runs aapt to make R for the app and every library package with resources and the
      resource package (with the assets: src/main/assets and the plug-in jar, in target/assets),
      and writes the test_config.properties by which Robolectric finds them.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
L_STAR = 16844359  # android.R.attr.lStar (API 31), which that framework-res.apk lacks


def unpack_aars(files, out, classes):
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(files, '*.aar'))):
        dest = os.path.join(out, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])


def fix_values(text):
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', text)
    text = text.replace('<attr name="android:lStar"/>', '')

    def dedupe(m):
        seen, out = set(), []
        for part in re.split(r'(?=<attr )', m.group(0)):
            name = re.match(r'<attr name="([^"]*)"', part)
            if name and name.group(1) in seen and part.rstrip().endswith('/>'):
                continue
            if name:
                seen.add(name.group(1))
            out.append(part)
        return ''.join(out)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


def library_res(aars, out):
    """Top-level <id> tags as <item type="id">, forward @id/ references as @+id/, an attribute named
    twice in one declare-styleable kept once, no format given again to a framework attribute, and
    android:lStar left to patch_l_star. Returns the (res dir, package) of each AAR with resources."""
    shutil.rmtree(out, ignore_errors=True)
    libs = []
    for aar in sorted(os.listdir(aars)):
        res = os.path.join(aars, aar, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        for root, _, files in os.walk(res):
            dest = os.path.join(out, aar, os.path.relpath(root, res))
            os.makedirs(dest, exist_ok=True)
            for f in files:
                src = os.path.join(root, f)
                if not f.endswith('.xml'):
                    shutil.copy(src, dest)
                    continue
                with open(src, encoding='utf-8') as fh:
                    text = fh.read()
                if os.path.basename(root).startswith('values'):
                    text = fix_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                with open(os.path.join(dest, f), 'w', encoding='utf-8') as fh:
                    fh.write(text)
        with open(os.path.join(aars, aar, 'AndroidManifest.xml'), encoding='utf-8') as fh:
            libs.append((os.path.join(out, aar), re.search(r'package="([^"]+)"', fh.read()).group(1)))
    return libs


def patch_l_star(r_java):
    """Puts android:lStar back into the ColorStateListItem styleable that androidx.core reads."""
    with open(r_java, encoding='utf-8') as fh:
        text = fh.read()
    m = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if not m:
        return
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    k = len([i for i in ids if i < L_STAR])
    ids.insert(k, L_STAR)
    text = text.replace(m.group(0), 'int[] ColorStateListItem = {%s};' % ', '.join('0x%08x' % i for i in ids))
    text = re.sub(r'(int ColorStateListItem_\w+ ?= ?)(\d+);',
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= k)) + ';', text)
    text = text.replace('public static final int ColorStateListItem_',
                        'public static final int ColorStateListItem_android_lStar = %d;\n'
                        '        public static final int ColorStateListItem_' % k, 1)
    with open(r_java, 'w', encoding='utf-8') as fh:
        fh.write(text)


def app(app_dir, aars):
    target = os.path.join(app_dir, 'target')
    src, gen = os.path.join(app_dir, 'src', 'main', 'java'), os.path.join(target, 'app-src')
    shutil.rmtree(gen, ignore_errors=True)
    with open(os.path.join(app_dir, 'sources.txt'), encoding='utf-8') as fh:
        patterns = [l.strip() for l in fh if l.strip() and not l.startswith('#')]
    for pattern in patterns:
        matches = glob.glob(os.path.join(src, pattern))
        if not matches:
            sys.exit('sources.txt: nothing matches ' + pattern)
        for f in matches:
            dest = os.path.join(gen, os.path.relpath(f, src))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy(f, dest)
    libs = library_res(aars, os.path.join(target, 'libres'))
    assets, merged = os.path.join(app_dir, 'src', 'main', 'assets'), os.path.join(target, 'assets')
    if os.path.isdir(assets):
        shutil.copytree(assets, merged, dirs_exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-F', apk, '-I', FRAMEWORK,
           '-M', os.path.join(app_dir, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(app_dir, 'src', 'main', 'res')]
    if os.path.isdir(merged):
        cmd += ['-A', merged]
    for res, _ in libs:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(sorted({p for _, p in libs}))]
    run = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in (run.stdout + run.stderr).splitlines() if l and 'nothing matches overlay' not in l]
    if run.returncode:
        sys.exit('\n'.join(errors))
    for r_java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        patch_l_star(r_java)
    conf = os.path.join(target, 'classes', 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w', encoding='utf-8') as fh:
        fh.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                 'android_custom_package=tw.mivetra.easyreader\n'
                 % (os.path.abspath(os.path.join(app_dir, 'src', 'main', 'AndroidManifest.xml')),
                    os.path.abspath(os.path.join(target, 'assets')), os.path.abspath(apk)))


if __name__ == '__main__':
    if sys.argv[1] == 'aars':
        unpack_aars(*sys.argv[2:5])
    else:
        app(*sys.argv[2:4])
