import java.util.zip.ZipFile

['default': 'it-zip-1.0.zip', 'test': 'it-zip-1.0-test.zip'].each { env, name ->
  def zip = new ZipFile(new File(basedir, 'target/' + name))
  assert zip.getInputStream(zip.getEntry('app.properties')).text == "env=${env}\n"
  assert zip.getInputStream(zip.getEntry('bundle.txt')).text == 'from the bundle\n'
  zip.close()
}
true
