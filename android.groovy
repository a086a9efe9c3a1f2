// Android build steps Maven has no plugin for, run by gmavenplus at generate-sources:
// 1. copies src/main/java less the excluded files (property app.exclude) to target/app-src;
// 2. unpacks each AAR and puts its classes.jar (and libs/*.jar) on the class paths;
// 3. compiles the app's and the AARs' resources with Debian's aapt into one resources apk;
// 4. writes each AAR package's R class with the ids of that table;
// 5. writes Robolectric's com/android/tools/test_config.properties.
import java.util.zip.ZipFile
import java.util.jar.JarOutputStream
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.ArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def mainDir = new File(base, 'src/main')

// 1. sources
def excluded = (project.properties['app.exclude'] ?: '').split(/\s+/).findAll { it }
def src = new File(mainDir, 'java'), appSrc = new File(target, 'app-src')
def kept = [] as Set
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    kept << rel
    def out = new File(appSrc, rel)
    out.parentFile.mkdirs()
    if (!out.exists() || out.bytes != f.bytes) out.bytes = f.bytes    // unchanged files keep their time stamps
}
if (appSrc.isDirectory()) appSrc.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!(appSrc.toPath().relativize(f.toPath()).toString() in kept)) f.delete()
}
def stubs = new File(base, 'stubs')
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
log.info("Excluded from the build (${excluded.size()}):" + excluded.collect { "\n  " + it }.join(''))

// 2. AARs
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def aarRoot = new File(target, 'aars')
def aars = []
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            if (e.directory) return
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) new JarOutputStream(new FileOutputStream(classes)).close()
        rewriteRes(new File(dir, 'res'))
        new File(dir, '.done').text = ''
    }
    aars << [artifact: a, dir: dir]
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-' + j.name - '.jar', a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extra << x
    }
}
if (extra) project.artifacts = new LinkedHashSet(project.artifacts + extra)

// aapt (API 29) knows neither <id name="x"/> in values nor android:lStar (API 31).
def rewriteRes(File res) {
    if (!res.isDirectory()) return
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8')
        def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                 .replaceAll(/\s+android:lStar="[^"]*"/, '')
                 .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                 .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
        if (u != t) f.setText(u, 'UTF-8')
    }
}

// 3. resources: one apk with the app's resources (first, so they win) and the AARs'; the manifest merges in the
// activities that test-scoped AARs and src/test declare, so that Robolectric can start them.
def gen = new File(target, 'aapt')
gen.deleteDir()
new File(gen, 'gen').mkdirs()
def manifest = new File(mainDir, 'AndroidManifest.xml').getText('UTF-8')
def activities = []
aars.findAll { it.artifact.scope == 'test' }.each { activities += activitiesOf(new File(it.dir, 'AndroidManifest.xml')) }
activities += activitiesOf(new File(base, 'src/test/AndroidManifest.xml'))
def merged = new File(gen, 'AndroidManifest.xml')
merged.setText(manifest.replace('</application>', activities.join('\n') + '\n  </application>'), 'UTF-8')

def activitiesOf(File f) {
    if (!f.exists()) return []
    def t = f.getText('UTF-8')
    def pkg = (t =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' }
    def found = []
    def m = t =~ /(?s)<activity\b[^>]*?(?:\/>|>.*?<\/activity>)/
    while (m.find()) {
        found << m.group().replaceAll(/android:name="\.([^"]+)"/, "android:name=\"${pkg}.\$1\"")
    }
    found
}

def resDirs = [new File(mainDir, 'res')] + aars.collect { new File(it.dir, 'res') }
def apk = new File(gen, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', apk.path, '-J', new File(gen, 'gen').path, '--output-text-symbols', gen.path,
           '--min-sdk-version', project.properties['android.minSdk'],
           '--target-sdk-version', project.properties['android.targetSdk']]
resDirs.findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
def assets = new File(mainDir, 'assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// 4. R classes of the AAR packages, with the ids of the table aapt just built
def table = [:]        // "type name" -> value
new File(gen, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    table[p[1] + ' ' + p[2]] = p[3]
}
def attrId = { String n -> table['attr ' + n] }
def rDir = new File(target, 'generated-sources/aar-r')
rDir.deleteDir()
def byPkg = [:].withDefault { [] }
aars.each { a ->
    def rtxt = new File(a.dir, 'R.txt'), man = new File(a.dir, 'AndroidManifest.xml')
    if (!rtxt.exists() || !man.exists()) return
    def pkg = (man.getText('UTF-8') =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
    if (pkg && pkg != 'com.tornerex.task') byPkg[pkg] << rtxt
}
byPkg.each { pkg, files ->
    def types = [:].withDefault { new TreeMap() }
    def styleables = [:].withDefault { [:] }   // name -> attr name -> id
    files.each { rtxt ->
        def arrays = [:]
        rtxt.eachLine { l ->
            def p = l.split(' ', 4)
            if (p.length < 4) return
            if (p[0] == 'int[]') arrays[p[2]] = p[3].replaceAll(/[{}\s]/, '').split(',').findAll { it }
            else if (p[1] == 'styleable') {
                def owner = arrays.keySet().findAll { p[2].startsWith(it + '_') }.max { it.length() }
                if (owner == null) return
                def attr = p[2].substring(owner.length() + 1)
                def orig = arrays[owner][p[3] as int]
                styleables[owner][attr] = attr.startsWith('android_') ? orig : (attrId(attr) ?: orig)
            } else {
                def v = table[p[1] + ' ' + p[2]]
                types[p[1]][p[2]] = v ?: p[3]
            }
        }
        arrays.each { k, v -> if (!styleables.containsKey(k)) styleables[k] = [:] }
    }
    def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    (types.keySet() + (styleables ? ['styleable'] : [])).unique().sort().each { type ->
        sb << "  public static final class ${type} {\n"
        types[type].each { n, v -> sb << "    public static int ${n} = ${v};\n" }
        if (type == 'styleable') styleables.each { owner, attrs ->
            def sorted = attrs.entrySet().sort { Long.decode(it.value) }
            sb << "    public static int[] ${owner} = { ${sorted.collect { it.value }.join(', ')} };\n"
            sorted.eachWithIndex { e, i -> sb << "    public static int ${owner}_${e.key} = ${i};\n" }
        }
        sb << "  }\n"
    }
    sb << "}\n"
    def out = new File(rDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = sb.toString()
}
project.addCompileSourceRoot(rDir.path)

// 5. Robolectric finds the app through this file on the test class path.
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${merged.path}
android_resource_apk=${apk.path}
android_merged_assets=${assets.path}
android_custom_package=com.tornerex.task
"""
