// Android build step for Maven, run by maven-scripting-plugin in `initialize`.
// 1. Collects the whole dependency graph of the pom's dependencies with Maven's resolver, taking the
//    highest version of each artifact (dependencyManagement pins still win), and sets the project's
//    artifacts to every jar plus each AAR's classes.jar and libs/*.jar, so kotlinc, javac and
//    surefire see them.
// 2. Runs Debian's aapt over src/main/res and every AAR's res: R classes for the app and for each
//    library package, and the packaged resources that Robolectric loads (test_config.properties).
// 3. Writes BuildConfig.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.plugin.internal.DefaultLegacySupport
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer
import org.eclipse.aether.util.graph.transformer.ConflictResolver
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector
import java.util.zip.ZipFile

class HighestVersionSelector extends ConflictResolver.VersionSelector {
    void selectVersion(ConflictResolver.ConflictContext context) {
        def winner = null
        for (item in context.items) {
            if (winner == null || item.node.version.compareTo(winner.node.version) > 0) winner = item
        }
        context.setWinner(winner)
    }
}

def mavenSession = new DefaultLegacySupport().session
def system = mavenSession.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(mavenSession.repositorySession)
repoSession.setDependencyGraphTransformer(new ChainedDependencyGraphTransformer(
        new ConflictResolver(new HighestVersionSelector(), new JavaScopeSelector(),
                new SimpleOptionalitySelector(), new JavaScopeDeriver()),
        new JavaDependencyContextRefiner()))
def repos = project.remoteProjectRepositories
def base = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'android')

def toDependency = { g, a, c, v, scope -> new Dependency(new DefaultArtifact(g, a, c ?: '', 'jar', v), scope ?: 'compile') }
def descendants = { node ->
    def found = []
    def seen = Collections.newSetFromMap(new IdentityHashMap())
    def walk
    walk = { parent ->
        parent.children.each { child ->
            found << child
            if (seen.add(child)) walk(child)
        }
    }
    walk(node)
    found
}
// The resolver tells artifacts apart by extension too, so an AAR named with <type>aar</type> and the
// same artifact named plainly are not one conflict. Each round pins every artifact to the highest
// version met so far, until the graph stops changing.
def pins = [:]
project.dependencyManagement?.dependencies?.each { pins["${it.groupId}:${it.artifactId}".toString()] = it.version }
def managed = [:]
def graph = null
for (round in 1..6) {
    def request = new CollectRequest()
    request.repositories = repos
    project.dependencies.each { request.addDependency(toDependency(it.groupId, it.artifactId, it.classifier, it.version, it.scope)) }
    (managed + pins).each { key, version ->
        def (g, a) = key.split(':')
        ['jar', 'aar'].each { request.addManagedDependency(new Dependency(new DefaultArtifact(g, a, '', it, version.toString()), '')) }
    }
    graph = descendants(system.collectDependencies(repoSession, request).root)
    def highest = [:]
    graph.each { child ->
        def key = "${child.artifact.groupId}:${child.artifact.artifactId}".toString()
        if (highest[key] == null || child.version.compareTo(highest[key]) > 0) highest[key] = child.version
    }
    if (highest.collectEntries { k, v -> [k, v.toString()] } == managed.collectEntries { k, v -> [k, v.toString()] }) break
    managed = highest
}

// Widest scope wins for an artifact met more than once.
def rank = [test: 0, provided: 1, compile: 2]
def nodes = [:]
graph.each { child ->
    def a = child.artifact
    def scope = child.dependency.scope in ['test', 'provided'] ? child.dependency.scope : 'compile'
    def key = "${a.groupId}:${a.artifactId}:${a.classifier}".toString()
    def known = nodes[key]
    if (known == null || rank[scope] > rank[known.scope]) nodes[key] = [artifact: a, scope: scope]
}

def resolve = { a, String extension ->
    try {
        system.resolveArtifact(repoSession, new ArtifactRequest(
                new DefaultArtifact(a.groupId, a.artifactId, a.classifier, extension, a.version), repos, null)).artifact.file
    } catch (Exception ignored) {
        null
    }
}
def unzip = { File archive, File into ->
    if (new File(into, '.done').exists()) return
    into.deleteDir()
    new ZipFile(archive).withCloseable { zip ->
        zip.entries().each { entry ->
            def out = new File(into, entry.name)
            if (entry.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { o -> zip.getInputStream(entry).withCloseable { o << it } }
        }
    }
    new File(into, '.done').text = ''
}

def artifacts = new LinkedHashSet()
def addJar = { a, String artifactId, String scope, File file ->
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    def artifact = new MavenArtifact(a.groupId, artifactId, a.version, scope, 'jar', a.classifier ?: null, handler)
    artifact.file = file
    artifacts << artifact
}
def libraryRes = []
def libraryPackages = []
nodes.values().each { entry ->
    def a = entry.artifact
    // An old build of a multiplatform library, whose new builds live on as name-android.
    if (nodes.containsKey("${a.groupId}:${a.artifactId}-android:${a.classifier}".toString())) return
    def pom = resolve(a, 'pom')
    def packaging = (pom?.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def aar = packaging == 'aar' ? resolve(a, 'aar') : null
    def jar = aar == null ? resolve(a, 'jar') : null
    if (aar == null && jar == null) aar = resolve(a, 'aar')
    if (jar != null) {
        addJar(a, a.artifactId, entry.scope, jar)
    } else if (aar != null) {
        def dir = new File(work, "aars/${a.groupId}_${a.artifactId}_${a.version}")
        unzip(aar, dir)
        def classes = new File(dir, 'classes.jar')
        if (classes.exists()) addJar(a, a.artifactId, entry.scope, classes)
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
            addJar(a, "${a.artifactId}-${it.name - '.jar'}", entry.scope, it)
        }
        def res = new File(dir, 'res')
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.text.trim()) {
            def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
            if (pkg && !(pkg in libraryPackages)) libraryPackages << pkg
        }
        if (res.directory && res.list().length > 0) libraryRes << res
    } else {
        log.warn("No jar or aar for ${a}")
    }
}
project.resolvedArtifacts = artifacts

// aapt v1 against the API-29 framework refuses the <id name="x"/> shorthand and android:lStar:
// it reads rewritten copies of the libraries' res folders.
def resCopies = new File(work, 'res')
def resDirs = libraryRes.collect { res ->
    def copy = new File(resCopies, res.parentFile.name)
    def done = new File(resCopies, "${copy.name}.done")
    if (!done.exists()) {
        copy.deleteDir()
        res.eachFileRecurse { file ->
            if (file.directory) return
            def out = new File(copy, res.toPath().relativize(file.toPath()).toString())
            out.parentFile.mkdirs()
            if (file.name.endsWith('.xml')) {
                out.text = file.getText('UTF-8')
                        .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/\s+android:lStar="[^"]*"/, '')
                        .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            } else {
                out.bytes = file.bytes
            }
        }
        done.text = ''
    }
    copy
}

def generated = new File(target, 'generated-sources/android')
generated.mkdirs()
def apk = new File(work, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-S', new File(base, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
command += ['-J', generated.path, '-F', apk.path,
            '--extra-packages', libraryPackages.join(':'),
            '--min-sdk-version', project.properties['android.min.sdk'],
            '--target-sdk-version', project.properties['android.target.sdk']]
def process = command.execute()
def output = new StringBuilder()
process.consumeProcessErrorStream(output)
process.consumeProcessOutputStream(output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${output}")

def buildConfig = new File(generated, 'com/melbelio/app/BuildConfig.java')
buildConfig.parentFile.mkdirs()
buildConfig.text = '''package com.melbelio.app;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.melbelio.app";
}
'''
project.addCompileSourceRoot(generated.path)

def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.melbelio.app
"""
log.info("Android build: ${artifacts.size()} class path entries, ${resDirs.size()} library res folders")
