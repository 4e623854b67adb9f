#!/usr/bin/env python3
"""Runs in Maven's generate-sources: unpacks the AARs that
maven-dependency-plugin copied into target/aar (classes into target/classes), and runs Debian's aapt
to make com.melvinia.beacon.ui.R and the AARs' own R classes, plus the resource table Robolectric reads."""
import glob, io, os, re, shutil, subprocess, zipfile
from xml.etree import ElementTree

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')

classes = os.path.join(target, 'classes')
unpacked = os.path.join(target, 'aar-unpacked')
res_dirs, packages = [d for d in [os.path.join(root, 'src', 'main', 'res')] if os.path.isdir(d)], []
for aar in sorted(os.listdir(os.path.join(target, 'aar'))):
    out = os.path.join(unpacked, aar[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(target, 'aar', aar)) as z:
        z.extractall(out)
    jar = os.path.join(out, 'classes.jar')
    if os.path.exists(jar):
        with zipfile.ZipFile(jar) as z:
            # Of META-INF only the Kotlin module files go along: kotlinc finds top-level functions through them.
            z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))
        for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
            with open(values) as f:
                text = f.read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)  # aapt v1's form
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)  # no redefining
            with open(values, 'w') as f:
                f.write(text)
        for layout in glob.glob(os.path.join(out, 'res', 'layout*', '*.xml')):
            with open(layout) as f:
                text = f.read()
            with open(layout, 'w') as f:  # aapt v1 refuses an id used before the line that declares it
                f.write(text.replace('"@id/', '"@+id/'))
    packages.append(ElementTree.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package'))

# The test scope's AARs (Robolectric's androidx.test) give their classes to the tests alone.
for aar in sorted(os.listdir(os.path.join(target, 'aar-test'))):
    if not os.path.exists(os.path.join(target, 'aar', aar)):
        with zipfile.ZipFile(os.path.join(target, 'aar-test', aar)) as z, z.open('classes.jar') as jar:
            with zipfile.ZipFile(io.BytesIO(jar.read())) as classes_jar:
                classes_jar.extractall(os.path.join(target, 'test-classes'),
                                       [n for n in classes_jar.namelist() if not n.startswith('META-INF/')])

r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', r_dir, '-F', apk,
           '--extra-packages', ':'.join(sorted(set(packages)))]
for res in res_dirs:
    command += ['-S', res]
subprocess.run(command, check=True)

config = os.path.join(classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
            'android_custom_package=com.melvinia.beacon.ui\n')
