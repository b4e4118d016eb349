#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources, from the root).

1. Puts each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path).
2. Copies the AARs' res out and rewrites what Debian's aapt (API 29) refuses in them.
3. aapt makes R.java for the app and each library package, and the resource apk Robolectric reads;
   javac puts the R classes into target/classes.
4. keytool makes the certificate of the backend stand-in (stubs/) for the app's four host names.
"""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
HOSTS = ['backend.example', 'lottery.example', 'lottery-api.example', 'app-server.example']
ANY_FORMAT = 'reference|string|integer|boolean|color|float|dimension|fraction'


def run(*cmd):
    subprocess.run(cmd, check=True)


def known_android_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


def unpack_aars():
    """Returns [(package, res dir)] of the AARs that have resources."""
    libs = []
    for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    jar = f'{T}/aar-jars/{name}-{os.path.basename(entry)}'
                    os.makedirs(os.path.dirname(jar), exist_ok=True)
                    with open(jar, 'wb') as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar) as j:
                        members = [m for m in j.namelist() if m != 'META-INF/MANIFEST.MF']
                        j.extractall(f'{T}/classes', members)
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if not res:
                continue
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            z.extractall(f'{T}/aar-res/{name}', res)
            libs.append((package, f'{T}/aar-res/{name}/res'))
    return libs


def rewrite_res(res_dirs, known):
    macros, unknown = {}, set()
    for res in res_dirs:
        for d in os.listdir(res):
            m = re.search(r'-v(\d+)(-|$)', d)
            if m and int(m.group(1)) > 29:
                shutil.rmtree(os.path.join(res, d))
    files = [f for res in res_dirs for f in glob.glob(f'{res}/*/*.xml')]
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value.strip()
    for f in files:
        text = src = open(f, encoding='utf-8').read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        is_values = '/values' in f
        if is_values:
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: m.group(0) if m.group(1) in known else '', text)
            text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', lambda m: fix_styleable(m.group(0), known, unknown), text, flags=re.S)
        else:
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', text)
        if text != src:
            open(f, 'w', encoding='utf-8').write(text)
    extra = f'{T}/extra-res/values'
    os.makedirs(extra, exist_ok=True)
    with open(f'{extra}/attrs.xml', 'w') as out:
        out.write('<resources>\n' + ''.join(f'  <attr name="android_{a}" format="{ANY_FORMAT}"/>\n' for a in sorted(unknown)) + '</resources>\n')


def fix_styleable(block, known, unknown):
    seen = set()

    def attr(m):
        tag, name = m.group(0), m.group(2)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            short = name[len('android:'):]
            if short not in known:
                unknown.add(short)
                return f'<attr name="android_{short}"/>'
            return re.sub(r'\s+format="[^"]*"', '', tag)
        return tag
    return re.sub(r'<attr\b([^>]*?)name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, block, flags=re.S)


def make_certs():
    d = f'{T}/stub-certs'
    if os.path.exists(f'{d}/truststore.jks'):
        return
    os.makedirs(d, exist_ok=True)
    san = 'SAN=' + ','.join(f'dns:{h}' for h in HOSTS)
    run('keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
        '-dname', 'CN=backend stand-in', '-ext', san, '-keystore', f'{d}/keystore.jks',
        '-storepass', 'changeit', '-keypass', 'changeit', '-storetype', 'JKS')
    run('keytool', '-exportcert', '-alias', 'stub', '-keystore', f'{d}/keystore.jks', '-storepass', 'changeit',
        '-file', f'{d}/stub.crt')
    run('keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', f'{d}/stub.crt',
        '-keystore', f'{d}/truststore.jks', '-storepass', 'changeit', '-storetype', 'JKS')


def main():
    stamp = f'{T}/aar-res/.done'
    if not os.path.exists(stamp):
        shutil.rmtree(f'{T}/aar-res', ignore_errors=True)
        libs = unpack_aars()
        rewrite_res([r for _, r in libs], known_android_attrs())
        os.makedirs(f'{T}/aar-res', exist_ok=True)
        with open(stamp, 'w') as f:
            f.write('\n'.join(f'{p} {r}' for p, r in libs))
    libs = [line.split(' ') for line in open(stamp).read().splitlines()]
    gen = f'{T}/generated-r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', gen,
           '--extra-packages', ':'.join(sorted({p for p, _ in libs})), '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res']
    for _, res in libs:
        cmd += ['-S', res]
    cmd += ['-S', f'{T}/extra-res', '-I', FRAMEWORK, '-F', f'{T}/resources.ap_']
    run(*cmd)
    os.makedirs(f'{T}/classes', exist_ok=True)
    run('javac', '-nowarn', '-d', f'{T}/classes', *glob.glob(f'{gen}/**/R.java', recursive=True))
    make_certs()


main()
