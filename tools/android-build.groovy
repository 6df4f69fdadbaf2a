// Android build step for Maven, run by gmavenplus-plugin in the generate-sources phase.
// Bound by the plugin: project (MavenProject), log.
// 1. unpacks every AAR dependency under target/aars/ and puts the classes of its classes.jar and
//    libs/*.jar into target/classes (compile/runtime AARs) or target/test-classes (test AARs);
// 2. copies the AARs' res folders under target/aapt/res/, fixed up so that Debian's aapt (v1, API 29
//    framework) accepts them;
// 3. runs aapt: R.java for the app package into target/generated-sources/aapt, resources.ap_ for Robolectric;
// 4. writes an R class for every AAR package whose nested classes extend the app R's ones (same ids);
// 5. writes view binding classes for the app's layouts (package from android.viewbinding.package);
// 6. writes com/android/tools/test_config.properties into target/test-classes for Robolectric;
// 7. copies src/main/java, less the pom's android.excludes, to target/generated-sources/main-src, which
//    kotlinc and javac compile in its place.
// Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
import java.util.zip.ZipFile

def props = project.properties
String appPackage = props['android.package']
File frameworkRes = new File(props['android.framework.res'])
int frameworkApi = (props['android.framework.api'] ?: '29') as int
String aapt = props['android.aapt'] ?: 'aapt'
File base = project.basedir
File target = new File(project.build.directory)
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File appAssets = new File(base, 'src/main/assets')
File aarRoot = new File(target, 'aars')
File resRoot = new File(target, 'aapt/res')
File genDir = new File(target, 'generated-sources/aapt')
File apk = new File(target, 'aapt/resources.ap_')
File classesDir = new File(project.build.outputDirectory)
File testClassesDir = new File(project.build.testOutputDirectory)

if (!frameworkRes.isFile()) throw new IllegalStateException("${frameworkRes} is missing: apt-get install aapt android-framework-res")

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.getText('UTF-8')
    int rc = p.waitFor()
    if (rc != 0) throw new IllegalStateException("${cmd[0]} ${cmd[1]} failed (${rc}):\n${out}")
    out
}
def unzip = { File zip, File dest, Closure<Boolean> accept ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            if (e.isDirectory() || !accept(e.name)) return
            File f = new File(dest, e.name)
            f.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> f.withOutputStream { it << ins } }
        }
    }
}
def classEntry = { String n -> !n.startsWith('META-INF/') || n.endsWith('.kotlin_module') || n.startsWith('META-INF/services/') }

// 1. AARs
aarRoot.deleteDir(); resRoot.deleteDir(); genDir.deleteDir()
List<Map> aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}__${a.artifactId}")
    unzip(a.file, dir) { true }
    boolean test = !(a.scope in ['compile', 'runtime'])
    File out = test ? testClassesDir : classesDir
    ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])).each { j ->
        if (j.isFile()) unzip(j, out, classEntry)
    }
    String pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    aars << [id: "${a.groupId}:${a.artifactId}:${a.version}", dir: dir, pkg: pkg, test: test,
             res: new File(dir, 'res').isDirectory() ? new File(dir, 'res') : null]
}
log.info("android: ${aars.size()} AARs unpacked, classes added to ${classesDir.name} and ${testClassesDir.name}")

// 2. AAR resources, fixed for aapt v1
Set<String> fwAttrs = (run([aapt, 'dump', 'resources', frameworkRes.path]) =~ /android:attr\/(\w+)/).collect { it[1] } as Set
List<Map> resAars = aars.findAll { !it.test && it.res }
Map<String, String> macros = [:]
resAars.each { a -> a.res.eachFileRecurse { f ->
    if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
        (f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
} }
def expandMacro
expandMacro = { String name -> String v = macros[name]; v.startsWith('@macro/') ? expandMacro(v.substring(7)) : v }
Set<String> ids = new TreeSet()
def fixXml = { String x ->
    x = x.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>\s*/, '')
    x = x.replaceAll(/@macro\/([\w.]+)/) { all, n -> expandMacro(n) }
    x = x.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    x = x.replaceAll(/<dimen name="([^"]+)">\s*(-?[0-9.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
    // a dimen with no unit is a float to aapt2, an error to aapt v1
    x = x.replaceAll(/<dimen name="([^"]+)">\s*(-?[0-9.]+)\s*<\/dimen>/, '<item name="$1" type="dimen" format="float">$2</item>')
    // a framework attribute must not be given a format
    x = x.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
    x = x.replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"/, '<attr name="$1"')
    // framework attributes newer than the framework we link against (android:lStar): a local attr
    // android_X keeps the R.styleable field Styleable_android_X that the library code reads
    x = x.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n ->
        n in fwAttrs ? all : "<attr name=\"android_${n}\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>" }
    x = x.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>\s*/) { all, n -> n in fwAttrs ? all : '' }
    x = x.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> n in fwAttrs ? all : '' }
    // aapt v1 rejects an attr listed twice in one declare-styleable
    x = x.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String s ->
        Set seen = []
        s.readLines().findAll { l -> def m = l =~ /^\s*<attr name="([^"]+)"\s*\/>\s*$/; !m.find() || seen.add(m.group(1)) }.join('\n')
    }
    (x =~ /@\+id\/(\w+)/).each { ids << it[1] }
    x
}
List<File> resDirs = []
resAars.each { a ->
    File dest = new File(resRoot, a.dir.name)
    a.res.eachDir { d ->
        def q = d.name =~ /-v(\d+)$/
        if (q.find() && (q.group(1) as int) > frameworkApi) return   // needs a newer framework than aapt links against
        d.eachFile { f ->
            File t = new File(dest, "${d.name}/${f.name}")
            t.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) t.setText(fixXml(f.getText('UTF-8')), 'UTF-8') else t.bytes = f.bytes
        }
    }
    resDirs << dest
}
File idsDir = new File(resRoot, '_ids/values')   // ids that aapt2 would take from a forward reference
idsDir.mkdirs()
new File(idsDir, 'ids.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        ids.collect { "  <item type=\"id\" name=\"${it}\"/>\n" }.join('') + '</resources>\n', 'UTF-8')
resDirs << idsDir.parentFile

// 3. aapt: the first -S wins over the later ones (the app's own res first)
genDir.mkdirs(); apk.parentFile.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--extra-packages', props['android.extra.packages'] ?: appPackage,
                    '-M', manifest.path, '-I', frameworkRes.path, '-J', genDir.path, '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
log.debug(cmd.join(' '))
String out = run(cmd)
if (out.trim()) log.info(out.trim())

// 4. R classes: the app's, made extendable, and one per AAR package extending it.
//    aapt v1 knows no res/navigation: graphs lie in res/xml, and R.navigation names their ids too.
String navClass = '    public static final class navigation {\n'
new File(appRes, 'xml').eachFileMatch(~/.*\.xml/) { f ->
    if (f.getText('UTF-8') =~ /<navigation\s/) navClass += "        public static final int ${f.name - '.xml'} = xml.${f.name - '.xml'};\n"
}
navClass += '    }\n'
([appPackage] + (props['android.extra.packages'] ?: '').split(/[,:]/).findAll { it }).unique().each { pkg ->
    File r = new File(genDir, pkg.replace('.', '/') + '/R.java')
    String t = r.getText('UTF-8')
    r.setText(t.substring(0, t.lastIndexOf('}')) + navClass + '}\n', 'UTF-8')
}
File appR = new File(genDir, appPackage.replace('.', '/') + '/R.java')
String rText = appR.getText('UTF-8').replace('public static final class ', 'public static class ')
appR.setText(rText, 'UTF-8')
List<String> types = (rText =~ /public static class (\w+)/).collect { it[1] }
(aars.findAll { !it.test }*.pkg as Set).findAll { it != appPackage }.each { pkg ->
    File f = new File(genDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText("package ${pkg};\n\n/** Ids of this library's resources, which lie in ${appPackage}.R. */\npublic final class R {\n    private R() {}\n" +
            types.collect { "    public static class ${it} extends ${appPackage}.R.${it} {}\n" }.join('') + '}\n', 'UTF-8')
}
project.addCompileSourceRoot(genDir.path)

// 5. view bindings: <package>.<Name>Binding for each layout of src/main/res/layout*/, as the Android
//    Gradle plugin writes them (fields for views with an id, inflate(...), bind(View), getRoot()).
String bindingPackage = props['android.viewbinding.package']
if (bindingPackage && appRes.isDirectory()) {
    def camel = { String s, boolean upper -> String c = s.split('_').findAll { it }.collect { it.capitalize() }.join(''); upper ? c : c.uncapitalize() }
    def viewClass = { String tag ->
        if (tag.contains('.')) return tag
        if (tag in ['View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView']) return "android.view.${tag}"
        if (tag == 'WebView') return 'android.webkit.WebView'
        "android.widget.${tag}"
    }
    Map<String, Map> layouts = [:]   // name -> [root: type, merge: bool, fields: [name: [id, type, include]]]
    appRes.eachDirMatch(~/layout(-.*)?/) { d -> d.eachFileMatch(~/.*\.xml/) { f ->
        def root = new groovy.xml.XmlSlurper(false, true).parse(f)
        String name = f.name - '.xml'
        if (root.attributes().find { k, v -> k.endsWith('viewBindingIgnore') && v == 'true' }) return
        Map l = layouts.computeIfAbsent(name) { [root: null, merge: false, fields: new LinkedHashMap()] }
        if (d.name == 'layout' || l.root == null) { l.merge = root.name() == 'merge'; l.root = l.merge ? 'android.view.View' : viewClass(root.name() == 'view' ? root.@class.text() : root.name()) }
        root.depthFirst().each { n ->
            String id = n.attributes().find { k, v -> k.endsWith('}id') || k == 'id' }?.value
            if (!id || !id.startsWith('@+id/') && !id.startsWith('@id/') || n.name() in ['fragment', 'requestFocus', 'tag']) return
            id = id.substring(id.indexOf('/') + 1)
            String include = n.name() == 'include' ? (n.@layout.text() - '@layout/') : null
            String type = include ? "${camel(include, true)}Binding" : viewClass(n.name() == 'view' ? n.@class.text() : n.name())
            l.fields.putIfAbsent(camel(id, false), [id: id, type: type, include: include, root: n[0].is(root[0])])
        }
    } }
    File bindDir = new File(target, 'generated-sources/viewbinding/' + bindingPackage.replace('.', '/'))
    bindDir.deleteDir(); bindDir.mkdirs()
    layouts.each { name, l ->
        String cls = camel(name, true) + 'Binding'
        def j = new StringBuilder()
        j << "package ${bindingPackage};\n\nimport android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
        j << "import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\nimport ${appPackage}.R;\n\n"
        j << "/** Generated from res/layout/${name}.xml by tools/android-build.groovy. */\npublic final class ${cls} implements ViewBinding {\n"
        j << "    @NonNull private final ${l.root} rootView;\n"
        l.fields.each { fn, f -> j << "    @NonNull public final ${f.type} ${fn};\n" }
        j << "\n    private ${cls}(@NonNull ${l.root} rootView" + l.fields.collect { fn, f -> ", @NonNull ${f.type} ${fn}" }.join('') + ") {\n        this.rootView = rootView;\n"
        l.fields.each { fn, f -> j << "        this.${fn} = ${fn};\n" }
        j << "    }\n\n    @Override @NonNull public ${l.root} getRoot() { return rootView; }\n\n"
        if (l.merge) {
            j << "    @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n"
            j << "        if (parent == null) throw new NullPointerException(\"parent\");\n        inflater.inflate(R.layout.${name}, parent);\n        return bind(parent);\n    }\n\n"
        } else {
            j << "    @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n"
            j << "    @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n"
            j << "        View root = inflater.inflate(R.layout.${name}, parent, false);\n        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n"
        }
        if (l.fields.values().every { it.root }) {   // no child view to look up
            j << "    @NonNull public static ${cls} bind(@NonNull View rootView) {\n        if (rootView == null) throw new NullPointerException(\"rootView\");\n"
            j << "        return new ${cls}((${l.root}) rootView" + l.fields.keySet().collect { ", (${l.root}) rootView" }.join('') + ");\n    }\n}\n"
            new File(bindDir, cls + '.java').setText(j.toString(), 'UTF-8')
            return
        }
        j << "    @NonNull public static ${cls} bind(@NonNull View rootView) {\n        int id;\n        missingId: {\n"
        l.fields.each { fn, f ->
            if (f.root) { j << "            ${f.type} ${fn} = (${f.type}) rootView;\n"; return }
            j << "            id = R.id.${f.id};\n            View ${fn}View = ViewBindings.findChildViewById(rootView, id);\n            if (${fn}View == null) break missingId;\n"
            j << (f.include ? "            ${f.type} ${fn} = ${f.type}.bind(${fn}View);\n" : "            ${f.type} ${fn} = (${f.type}) ${fn}View;\n")
        }
        j << "            return new ${cls}((${l.root}) rootView" + l.fields.keySet().collect { ", ${it}" }.join('') + ");\n        }\n"
        j << "        throw new NullPointerException(\"Missing required view with ID: \" + rootView.getResources().getResourceName(id));\n    }\n}\n"
        new File(bindDir, cls + '.java').setText(j.toString(), 'UTF-8')
    }
    project.addCompileSourceRoot(new File(target, 'generated-sources/viewbinding').path)
    log.info("android: ${layouts.size()} view binding classes in package ${bindingPackage}")
}

// 6. Robolectric's build-system properties
File cfg = new File(testClassesDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p['android_merged_manifest'] = manifest.absolutePath
p['android_resource_apk'] = apk.absolutePath
p['android_custom_package'] = appPackage
cfg.withWriter('UTF-8') { p.store(it, 'written by tools/android-build.groovy') }
log.info("android: R for ${appPackage} + ${types.size()} types, ${resDirs.size()} AAR res dirs, ${apk.name} ${apk.length()} bytes")

// 7. the sources that compile: src/main/java less the pom's android.excludes
File srcDir = new File(base, 'src/main/java')
File mainSrc = new File(target, 'generated-sources/main-src')
def globs = (props['android.excludes'] ?: '').split(/\s+/).findAll { it }.collect { String g ->
    java.util.regex.Pattern.compile(g.split(/\*\*/, -1).collect { it.split(/\*/, -1).collect { java.util.regex.Pattern.quote(it) }.join('[^/]*') }.join('.*'))
}
mainSrc.deleteDir()
int copied = 0
srcDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = srcDir.toPath().relativize(f.toPath()).toString().replace(File.separator, '/')
    if (globs.any { it.matcher(rel).matches() }) return
    File t = new File(mainSrc, rel)
    t.parentFile.mkdirs()
    t.bytes = f.bytes
    copied++
}
project.compileSourceRoots.remove(srcDir.path)
project.addCompileSourceRoot(mainSrc.path)
// stand-ins for native loaders and libraries that can't be had (see README): stubs/native/NAME.c is
// built as target/native/libNAME.so, which the tests' java.library.path holds
project.addCompileSourceRoot(new File(base, 'stubs/native').path)
File nativeDir = new File(target, 'native')
nativeDir.mkdirs()
new File(base, 'stubs/native').eachFileMatch(~/.*\.c/) { c ->
    String jdk = System.getProperty('java.home')
    run(['gcc', '-shared', '-fPIC', "-I${jdk}/include".toString(), "-I${jdk}/include/linux".toString(), '-o',
         new File(nativeDir, "lib${c.name - '.c'}.so").path, c.path])
}
log.info("android: ${copied} source files compiled, ${globs.size()} exclusion patterns")
