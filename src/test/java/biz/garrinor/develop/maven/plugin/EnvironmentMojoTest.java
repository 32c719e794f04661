/*
 * Checks that EnvironmentMojo.getEnvironments still returns only "default" for a fresh temporary
 * folder, and again after unrelated files and a directory are added.
 */
package biz.garrinor.develop.maven.plugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvironmentMojoTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** With no file that names an environment, only the default archive is built. */
  @Test
  public void folderWithoutResourceFilesGivesOnlyTheDefaultEnvironment() throws Exception {
    EnvironmentMojo mojo = new EnvironmentMojo();
    assertEquals(Collections.singleton("default"), mojo.getEnvironments(folder.getRoot()));

    // The directory named like a properties file checks that a folder is not counted as an
    // environment by its name alone.
    folder.newFile("notes.txt");
    folder.newFile("app.dev.json");
    folder.newFolder("app.prod.properties");
    assertEquals(Collections.singleton("default"), mojo.getEnvironments(folder.getRoot()));
  }
}
