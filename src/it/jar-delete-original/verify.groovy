import java.util.zip.ZipFile

def jars = new File(basedir, 'target').list().findAll { it.endsWith('.jar') }.sort()
assert jars == ['it-jar-1.0-live.jar', 'it-jar-1.0-qa.jar']
['live', 'qa'].each { env ->
  def zip = new ZipFile(new File(basedir, "target/it-jar-1.0-${env}.jar"))
  assert zip.getInputStream(zip.getEntry('conf.xml')).text == "<conf env=\"${env}\" name=\"it-jar\"/>\n"
  zip.close()
}
true
