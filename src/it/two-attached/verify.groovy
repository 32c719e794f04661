assert new File(basedir, 'build.log').text.contains('We can not decide which artifact to use.')
true
