import java.util.zip.ZipFile

String read(String war, String entry) {
  def zip = new ZipFile(new File(basedir, 'target/' + war))
  try {
    def found = zip.getEntry(entry)
    return found == null ? null : zip.getInputStream(found).text
  } finally {
    zip.close()
  }
}

['default': 'it-war-1.0.war', 'dev': 'it-war-1.0-dev.war', 'prod': 'it-war-1.0-prod.war'].each { env, war ->
  def props = read(war, 'WEB-INF/classes/app.properties')
  assert props == "name=it-war\nenv=${env}\n" : war
  assert read(war, 'WEB-INF/classes/notes.txt') == 'in every environment\n' : war
  assert read(war, 'META-INF/MANIFEST.MF').contains('Created-By: Maven WAR Plugin') : war
  assert new File(localRepositoryPath, "biz/garrinor/it/it-war/1.0/it-war-1.0-${env}.war").isFile()
}
true
