// La parte Android della build, che Maven da solo non sa fare (gira in generate-sources):
//  1. mette sul class path le classi degli AAR (classes.jar piu' libs/*.jar);
//  2. collega le risorse con l'aapt di Debian, agli id di R.java (public.xml generato da R.java),
//     e fallisce se un id esce diverso;
//  3. scrive le classi R delle librerie, con i valori finali;
//  4. dice a Robolectric dove sta l'apk delle risorse.
import groovy.io.FileType
import groovy.xml.XmlSlurper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = session.container.lookup(org.apache.maven.artifact.handler.ArtifactHandler, 'jar')
def fail = { String msg -> throw new IllegalStateException(msg) }

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def unisciJar = { List<File> jars, File out ->
    def visti = [] as Set
    new ZipOutputStream(out.newOutputStream()).withCloseable { zo ->
        jars.each { j ->
            new ZipFile(j).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory || !visti.add(e.name)) return
                    zo.putNextEntry(new ZipEntry(e.name))
                    zo << z.getInputStream(e)
                    zo.closeEntry()
                }
            }
        }
    }
}

// Le macro di Material, nome -> valore, da espandere dove sono usate (aapt 1 non le conosce).
def macro = [:]

// Copia le risorse di un AAR in una forma che aapt 1 (API 29) legge.
def adatta = { File res, File dst ->
    res.eachDir { d ->
        def v = (d.name =~ /-v(\d+)$/)
        if (v.find() && (v.group(1) as int) > 29) return
        def out = new File(dst, d.name)
        out.mkdirs()
        d.eachFile { f ->
            def o = new File(out, f.name)
            if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
            def t = f.getText('UTF-8')
            if (d.name.startsWith('values')) {
                t.findAll(/(?s)<macro name="([^"]+)">(.*?)<\/macro>/) { all, n, val -> macro[n] = val.trim() }
                t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
                     .replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<\/id>/, '</item>')
                     .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                     .replaceAll(/<attr format="[^"]*"\s+(name="android:)/, '<attr $1')
                     .replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
                     .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            }
            if (d.name.startsWith('layout')) t = t.replace('"@id/', '"@+id/')
            if (t.contains('android:lStar=')) {
                t = t.replace('android:lStar=', 'app:lStar=')
                if (!t.contains('xmlns:app=')) t = t.replaceFirst(/xmlns:android=/, 'xmlns:app="http://schemas.android.com/apk/res-auto" xmlns:android=')
            }
            o.setText(t, 'UTF-8')
        }
    }
}

// 1. Gli AAR: classi sul class path, risorse adattate.
def librerie = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def jars = [new File(dir, 'classes.jar')].findAll { it.exists() } +
        (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    if (jars) {
        def jar = jars[0]
        if (jars.size() > 1) {
            jar = new File(dir, 'classes-tutte.jar')
            if (!jar.exists()) unisciJar(jars, jar)
        }
        a.file = jar
        a.artifactHandler = jarHandler
    }
    def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    def res = new File(dir, 'res')
    def resAdattate = res.list() ? new File(target, "aar-res/${a.artifactId}-${a.version}") : null
    if (resAdattate && !resAdattate.exists()) adatta(res, resAdattate)
    librerie << [pkg: pkg, res: resAdattate, rtxt: new File(dir, 'R.txt')]
}
// Le macro raccolte adattando si espandono in tutte le librerie (una macro ne puo' usare un'altra).
if (macro) {
    librerie.findAll { it.res }.each { l ->
        l.res.eachFileRecurse(FileType.FILES) { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.getText('UTF-8')
            if (!t.contains('@macro/')) return
            for (int i = 0; i < 5 && t.contains('@macro/'); i++)
                t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macro[n] ?: all }
            f.setText(t, 'UTF-8')
        }
    }
}

// 2. Le risorse dell'app con public.xml generato da R.java.
def rJava = new File(base, 'src/main/java/com/bririvik/app/R.java')
def attesi = [:]   // "tipo campo" -> valore
def tipo = null
rJava.eachLine { riga ->
    def c = (riga =~ /class (\w+) \{/)
    if (c.find() && c.group(1) != 'R') tipo = c.group(1)
    def m = (riga =~ /public static int (\w+)=(0x[0-9a-f]+);/)
    if (m.find()) attesi["$tipo ${m.group(1)}"] = m.group(2)
}
def resApp = new File(target, 'res-app')
resApp.deleteDir()
def resSorgente = new File(base, 'src/main/res')
resSorgente.eachFileRecurse(FileType.FILES) { f ->
    def o = new File(resApp, resSorgente.toPath().relativize(f.toPath()).toString())
    o.parentFile.mkdirs()
    o.bytes = f.bytes
}
// Nomi veri delle risorse: "Theme.BririVik" si chiama Theme_BririVik in R.
def nomi = [:]
def segna = { String t, String n -> nomi["$t ${n.replaceAll(/[.\-]/, '_')}"] = n }
resApp.eachDir { d ->
    def t = d.name.split('-')[0]
    d.eachFile { f ->
        if (t != 'values') { segna(t, f.name.replaceAll(/(\.9)?\.[^.]+$/, '')); return }
        def xml = new XmlSlurper().parse(f)
        xml.children().each { e ->
            def et = e.name() == 'item' ? e.@type.text() : e.name()
            segna(et == 'string-array' || et == 'integer-array' ? 'array' : et, e.@name.text())
        }
    }
}
def mancanti = attesi.keySet().findAll { !(it in nomi) && !it.startsWith('id ') }
if (mancanti) fail("Risorse di R.java che mancano in src/main/res: ${mancanti.sort()}")
new File(resApp, 'values').mkdirs()
new File(resApp, 'values/public.xml').withWriter('UTF-8') { w ->
    w << '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    attesi.each { k, v ->
        def (t, campo) = k.split(' ')
        def n = nomi[k] ?: campo
        if (t == 'id') w << "  <item type=\"id\" name=\"$n\"/>\n"
        w << "  <public type=\"$t\" name=\"$n\" id=\"$v\"/>\n"
    }
    w << '</resources>\n'
}

def scratch = new File(target, 'aapt')
scratch.deleteDir(); scratch.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['android.jar'], '-S', resApp.path]
librerie.findAll { it.res }.each { cmd += ['-S', it.res.path] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', new File(base, 'src/main/assets').path]
cmd += ['-J', scratch.path, '-F', apk.path, '--output-text-symbols', scratch.path]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessOutput(new StringBuffer(), err)
if (p.waitFor() != 0) fail("aapt non riuscito:\n$err")

// R.txt dell'app: ogni campo di R.java deve avere il suo id.
def simboli = [:]  // "tipo nome" -> riga di R.txt
new File(scratch, 'R.txt').eachLine { riga ->
    def parti = riga.split(' ', 4)
    simboli["${parti[1]} ${parti[2]}"] = riga
}
def diversi = attesi.findAll { k, v -> simboli[k]?.split(' ')?.getAt(3) != v }
if (diversi) fail("aapt ha dato id diversi da R.java per: ${diversi.keySet().sort()}")

// 3. Una classe R per pacchetto di libreria, coi valori finali.
def genR = new File(target, 'generated-sources/r')
genR.deleteDir()
def perPacchetto = [:].withDefault { [:] }   // pacchetto -> "tipo nome" -> riga della libreria
librerie.each { l -> if (l.pkg && l.pkg != 'com.bririvik.app' && l.rtxt.exists()) l.rtxt.eachLine { r ->
    def parti = r.split(' ', 4)
    if (parti.length == 4) perPacchetto[l.pkg]["${parti[1]} ${parti[2]}"] = r
} }
perPacchetto.each { pkg, chiavi ->
    def f = new File(genR, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        chiavi.keySet().groupBy { it.split(' ')[0] }.each { t, ks ->
            w << "  public static final class $t {\n"
            ks.each { k ->
                // Un simbolo che aapt 1 non ha (c'era solo in cartelle -vN > 29) resta a 0.
                def java = chiavi[k].split(' ')[0]
                def valore = simboli[k]?.split(' ', 4)?.getAt(3) ?: (java == 'int[]' ? '{ }' : '0')
                w << "    public static final $java ${k.split(' ')[1]} = $valore;\n"
            }
            w << "  }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(genR.path)

// 4. Robolectric legge risorse, manifest e asset dall'apk.
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.absolutePath}\n"
