assert new File(basedir, 'build.log').text.contains('Can not list resource path [')
true
