/*
 * Turns one built package into one archive per environment. Environments come from resource file
 * names in sourceDirectory such as db.prod.properties, and an unsuffixed name counts as the
 * default environment. execute selects the project's main artifact, or its single attached
 * artifact, and filters sourceDirectory into a scratch folder. It then unpacks the artifact, drops
 * the packaged copies of matching resource files and sorts the filtered files into one folder per
 * environment. Each environment's folder is zipped together with the unpacked content and attached
 * to the project with the environment as classifier, after which the scratch folders are removed.
 */
package biz.garrinor.develop.maven.plugin;

import com.saturn.commons.utils.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.archiver.MavenArchiveConfiguration;
import org.apache.maven.archiver.MavenArchiver;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.apache.maven.shared.filtering.MavenFilteringException;
import org.apache.maven.shared.filtering.MavenResourcesExecution;
import org.apache.maven.shared.filtering.MavenResourcesFiltering;
import org.codehaus.plexus.archiver.ArchiverException;
import org.codehaus.plexus.archiver.UnArchiver;
import org.codehaus.plexus.archiver.jar.JarArchiver;
import org.codehaus.plexus.archiver.jar.ManifestException;
import org.codehaus.plexus.archiver.manager.ArchiverManager;
import org.codehaus.plexus.archiver.manager.NoSuchArchiverException;
import org.codehaus.plexus.archiver.util.DefaultFileSet;

/**
 * Goal which allows to specialize a project to different environments.
 *
 */
@Mojo(name = "environment", defaultPhase = LifecyclePhase.INSTALL, requiresProject = true, threadSafe = true)
public class EnvironmentMojo extends AbstractMojo {

  /**
   * Decides which files count as environment resources: for example db.properties and db.prod.xml
   * both match. The same pattern selects files in getEnvironments, unarchiveFile and
   * classifyResources.
   */
  public final static String RESOURCES_FILENAME="([a-zA-Z0-9_\\-]+.){1,2}(properties|xml){1}";

  /**
   * Names unsuffixed resource files and the archive built without a classifier, so its archive
   * takes the original package's name.
   */
  private static final String ENV_DEFAULT = "default";

  /**
   * Folder whose top-level file names define the environments and whose contents are filtered into
   * the per-environment resources.
   */
  @Parameter( required = true )
  private File sourceDirectory;

  @Parameter( defaultValue = "${session}", required = true, readonly = true )
  private MavenSession mavenSession;

  @Parameter( defaultValue = "${project}", required = true, readonly = true )
  private MavenProject mavenProject;

  /**
   * Parent of both scratch folders and of every generated archive.
   */
  @Parameter( defaultValue = "${project.build.directory}", required = true, readonly = true )
  private File outputDirectory;

  /**
   * Base name of every generated archive; getArchiveFile rejects it when null or empty.
   */
  @Parameter( defaultValue = "${project.build.finalName}",
              required = false, readonly = true )
  private String finalName;

  @Parameter( defaultValue = "${project.build.deleteOriginalArtifact}", required = false )
  private boolean deleteOriginalArtifact = false;




  /**
   * The character encoding scheme to be applied when filtering resources.
   */
  @Parameter( defaultValue = "${project.build.sourceEncoding}" )
  private String encoding;

  /**
   * This and the following filtering settings are handed unchanged to the MavenResourcesExecution
   * built in filterResources.
   */
  @Parameter
  private List<String> nonFilteredFileExtensions;

  @Parameter
  private String escapeString;

  @Parameter( defaultValue = "false" )
  private boolean supportMultiLineFiltering;

  @Parameter( defaultValue = "true" )
  private boolean includeEmptyDirs;

  @Parameter( defaultValue = "true" )
  private boolean escapeWindowsPaths;

  @Parameter( defaultValue = "false" )
  private boolean filterFilenames;

  @Parameter
  private LinkedHashSet<String> delimiters;

  @Parameter( defaultValue = "true" )
  private boolean useDelimiters;

  /**
   * The project's resources folder
   */
  @Parameter(defaultValue = "${project.build.resourcesFolder}")
  private String environmentResourcesFolder;

  /**
   * Shared jar archiver that createArchiveFile fills with file sets for each environment.
   */
  @Component( role = org.codehaus.plexus.archiver.Archiver.class, hint = "jar" )
  private JarArchiver archiver;

  /**
   * Supplies the unarchiver that matches the artifact's extension.
   */
  @Component
  private ArchiverManager manager;

  @Component
  private MavenProjectHelper projectHelper;

  @Component( role = org.apache.maven.shared.filtering.MavenResourcesFiltering.class, hint = "default" )
  protected MavenResourcesFiltering mavenResourcesFiltering;

  /**
   * Steps run in a fixed order: the unpacked tree and the filtered resources must both exist
   * before classifyResources and archive generation can read them.
   */
  public void execute()
      throws MojoExecutionException, MojoFailureException
  {
    // Fallback path inside the package where resource files live; it is resolved below both the
    // unpack folder and each environment folder.
    if(environmentResourcesFolder == null) {
      environmentResourcesFolder = "/WEB-INF/classes/";
    }
    try{

      // Read from the raw sourceDirectory before filtering, so the result is never empty and holds
      // at least the default environment.
      Set<String> environments = getEnvironments(this.sourceDirectory);

      Artifact artifact = mavenSession.getCurrentProject().getArtifact();
      String archiveExt = "zip";
      // A main artifact without a real file (for example before packaging) falls through to the
      // attached artifacts.
      if(artifact.getFile() != null  && artifact.getFile().isFile()) {
        archiveExt = getArchiveExtension(artifact);
        getLog().info("Selected main artifact " + artifact.getId() + " of the project for further processing.");
      } else {
        List<Artifact> attachedArtifacts = mavenSession.getCurrentProject().getAttachedArtifacts();
        // Without a usable main artifact file, exactly one attached artifact is expected; with
        // several there is no way to choose, and with none there is nothing to process.
        if(attachedArtifacts.size() > 1) {
          getLog().error("We can not decide which artifact to use.");
          throw new MojoExecutionException("We can not decide which artifact to use.");

        }
        // With none, getArchiveExtension rejects the null artifact.
        artifact = attachedArtifacts.isEmpty() ? null : attachedArtifacts.get(0);
        archiveExt = getArchiveExtension(artifact);
        getLog().info("Selected attached artifact " + artifact.getId() + " of the project for further processing.");

      }

      // Recreated empty on each run, so nothing is left over from an earlier build.
      File unpackDirectory = createUnpackDirectory();

      //Directory in which we place the resources after filtering
      File resourceResult = createPluginResourceOutput();

      //Filter the plugin level resources
      filterResources(resourceResult);

      //Unpack the target package to a temporal directory
      unarchiveFile(artifact.getFile(), unpackDirectory, archiveExt);

      //Find the manifest file of the original prodcut
      File manifest = FileUtils.findFile(unpackDirectory, "manifest.mf");
      System.out.println("Manifest -> [" + manifest + "]");

      // Must run after filterResources, since it reads the filtered files from resourceResult.
      classifyResources(resourceResult, environments);

      //Now we have to create the result artifacts
      if(environments.size() == 0) {
        generateArtifactForEnvironment(ENV_DEFAULT, resourceResult, unpackDirectory, archiveExt, manifest);
      } else {
        // One archive and one attached artifact per environment; set order is unspecified, so
        // build order can vary.
        for(String environment: environments) {
          //We have to create the artifacts for the concrete environment
          generateArtifactForEnvironment(environment, resourceResult, unpackDirectory, archiveExt, manifest);
        }
      }
      
      //Delete original package
      if (deleteOriginalArtifact && environments.size()>1 && !(environments.contains(ENV_DEFAULT)
          && artifact.getFile().equals(getArchiveFile(outputDirectory, finalName, ENV_DEFAULT, archiveExt)))) {
        // Only when more than one environment was built; with a single environment the original
        // package is kept, and so is a file that the default environment's archive has replaced.
        org.apache.maven.shared.utils.io.FileUtils.delete(artifact.getFile());
      }
       
      //remove unpackDirectory
      org.apache.maven.shared.utils.io.FileUtils.deleteDirectory(unpackDirectory);
      //remove resourceResult directory
      org.apache.maven.shared.utils.io.FileUtils.deleteDirectory(resourceResult);

      //remove temp created for unzipped content
      org.apache.maven.shared.utils.io.FileUtils.deleteDirectory(FilenameUtils.removeExtension(artifact.getFile().getAbsolutePath()));

    } catch (IOException e) {
      // Any I/O failure in listing, copying or deleting ends the goal as a MojoExecutionException.
      e.printStackTrace();
      throw new MojoExecutionException(e.getMessage(), e);
    }

  }

  /**
   * Derives environment names from file names by dot count: db.prod.properties splits into three
   * parts and yields prod, while db.properties yields the default. Names that split into any other
   * count add nothing.
   */
  protected Set<String> getEnvironments(File resource) throws IOException{
    System.out.println("Analyzing resource path[" + resource + "]");
    // Only direct children of the folder are examined; subfolders are not searched.
    File[] files = resource.listFiles(new FileFilter() {
      @Override
      public boolean accept(File propertiesFile) {
        Pattern pattern = Pattern.compile(RESOURCES_FILENAME);
        return propertiesFile.isFile()
            && propertiesFile.exists() && pattern.matcher(propertiesFile.getName()).matches();
      }});
    // listFiles gives null when the path is not a readable directory, which is treated as a
    // failure.
    if(files == null) {
      throw new IOException("Can not list resource path [" + resource + "]");
    }

    Set<String> environments = new HashSet<String>();
    for(final File file: files) {
      String filename = file.getName();
      System.out.println("\t-> "+filename);

      filename = filename.replace(sourceDirectory.getCanonicalPath(),"");
      String[] filenameParts = filename.split("\\.");

      if(filenameParts.length == 3) {
        environments.add(filenameParts[1]);
      } else if(filenameParts.length == 2) {
        environments.add(ENV_DEFAULT);
      }
    }
    // Guarantees at least one environment, so an archive is always built.
    if(environments.size() == 0) {
      environments.add(ENV_DEFAULT);
    }

    for(String environment: environments) {
      System.out.println("ENVIRONMENT: " + environment);
    }
    return environments;
  }

  /**
   * Fixed name under the build directory, deleted and recreated by recreateFolder.
   */
  protected File createUnpackDirectory()
      throws MojoExecutionException {
    File unpackDirectory = new File(outputDirectory, "multienv-maven-plugin-unpack");
    recreateFolder(unpackDirectory);
    return unpackDirectory;
  }

  protected File createPluginResourceOutput() throws MojoExecutionException {
    File resourceDirectory = new File(outputDirectory, "multienv-maven-plugin-resource-output");
    recreateFolder(resourceDirectory);
    return resourceDirectory;
  }

  /**
   * Derives the unarchiver hint from the file suffix, lowercased first: a path ending in app.WAR
   * gives war.
   */
  protected String getArchiveExtension(Artifact artifact)
      throws MojoExecutionException {
    if ( artifact == null )
    {
      throw new MojoExecutionException( "No artifact has been set." );
    }
    if ( artifact.getFile() == null )
    {
      throw new MojoExecutionException( "No artifact file has been set." );
    }

    // Take the extension from the artifact file name
    return org.apache.maven.shared.utils.io.FileUtils.getExtension( artifact.getFile().getAbsolutePath().toLowerCase() );
  }


  /**
   * Extracts the package, overwriting existing files, then clears matching resource files from the
   * resources folder so only the per-environment copies end up in the new archives.
   */
  private void unarchiveFile(File sourceFile, File destDirectory, String archiveExt) throws MojoExecutionException {

    System.out.println("FILE["+sourceFile+"] DEST[" + destDirectory+"] EXT[" + archiveExt+"]");
    try
    {
      UnArchiver unarchiver = manager.getUnArchiver( archiveExt );
      unarchiver.setSourceFile( sourceFile );
      unarchiver.setDestDirectory( destDirectory );
      unarchiver.setOverwrite( true );
      unarchiver.extract();

      //Delete any environment resource file that comes from the original package
      File resourcesFolder = new File(destDirectory, environmentResourcesFolder);
      // Only files directly inside the resources folder are removed; files in deeper folders stay.
      File[] files = resourcesFolder.listFiles(new FileFilter() {
        @Override
        public boolean accept(File propertiesFile) {
          Pattern pattern = Pattern.compile(RESOURCES_FILENAME);
          return propertiesFile.isFile()
              && propertiesFile.exists() && pattern.matcher(propertiesFile.getName()).matches();
        }});
      // A null listing (resources folder absent in the package) simply skips the cleanup.
      if(files != null) {
        for(File file: files) {
        file.delete();
        }
      }

    }
    catch ( ArchiverException e )
    {
      throw new MojoExecutionException( "Error unpacking file [" + sourceFile.getAbsolutePath() + "]"
                                            + " to [" + destDirectory.getAbsolutePath() + "]", e );
    } catch (NoSuchArchiverException e) {
      // An unknown extension stops the run, as nothing could be extracted.
      getLog().error("Unkown archiver. Extension: [" + archiveExt + "]");
      throw new MojoExecutionException("Unkown archiver. Extension: [" + archiveExt + "]", e);
    }
  }

  /**
   * Builds basedir/finalName[-classifier].ext: finalName app with classifier prod and ext war
   * gives app-prod.war, while the default classifier gives app.war.
   */
  protected File getArchiveFile( File basedir, String finalName, String classifier, String archiveExt )
  {
    if ( basedir == null )
    {
      throw new IllegalArgumentException( "basedir is not allowed to be null." );
    }
    if ( finalName == null || finalName.isEmpty() )
    {
      throw new IllegalArgumentException( "finalName is not allowed to be null nor empty." );
    }

    if ( archiveExt == null || archiveExt.isEmpty() )
    {
      throw new IllegalArgumentException( "archiveExt is not allowed to be null nor empty." );
    }

    StringBuilder fileName = new StringBuilder( finalName );

    // A null, empty or default classifier adds no suffix.
    if (classifier != null && !classifier.isEmpty() && !classifier.equals(ENV_DEFAULT) )
    {
      fileName.append( "-" ).append( classifier );
    }

    fileName.append( "." );
    fileName.append(archiveExt);
    return new File( basedir, fileName.toString() );
  }

  /**
   * Packs the environment folder and the unpacked package together into the archive named for the
   * environment.
   */
  private File createArchiveFile(File srcFolder, File trgFolder, String environment, String archiveExt, File manifest) throws NoSuchArchiverException, IOException, MojoExecutionException {

    MavenArchiver mvnArchiver = new MavenArchiver();
    MavenArchiveConfiguration mvnConfig = new MavenArchiveConfiguration();
    mvnConfig.setCompress(true);
    mvnConfig.setRecompressAddedZips(false);


    // Without a manifest from the unpacked package, MavenArchiver builds the manifest from its
    // configuration.
    if(manifest != null) {
      mvnConfig.setManifestFile(manifest);
    }

    mvnArchiver.setArchiver(archiver);

    // The environment folder holds paths such as WEB-INF/classes/db.properties, so its files land
    // at the same relative paths as in the unpacked tree.
    archiver.addFileSet(new DefaultFileSet(trgFolder));
    archiver.addFileSet(new DefaultFileSet(srcFolder));

    // Same naming rule that execute uses to decide whether the original package may be deleted.
    File resultArchive = getArchiveFile(this.outputDirectory, this.finalName, environment, archiveExt);
    mvnArchiver.setOutputFile( resultArchive );
    try
    {
      mvnArchiver.createArchive(this.mavenSession, this.mavenProject, mvnConfig);
      return resultArchive;
    }
    catch (ArchiverException | ManifestException | DependencyResolutionRequiredException e)
    {
      getLog().error( e.getMessage(), e );
      throw new MojoExecutionException( e.getMessage(), e );
    }


  }

  /**
   * Copies the filtered resource files into the resources folder of each environment.
   */
  public void classifyResources(File resourceResult, Set<String> environments) throws IOException{
    // Listed before any environment subfolder is created, so those subfolders are never processed
    // as input.
    File[] resourceFiles = resourceResult.listFiles();

    //Now check each resource file to see if it's filtered or not
    for(File resourceFile: resourceFiles) {
      // Folders produced by filtering are skipped; only top-level files are distributed.
      if(resourceFile.isFile()) {
        String resourceFileName = resourceFile.getName();
        if(resourceFileName.matches(RESOURCES_FILENAME)) {
          //This is a potential filtering resource
          //Test if we have a filtering name

          int lastPoint = resourceFileName.lastIndexOf('.');
          // For db.prod.properties, fileExtension is .properties and configurationName is db.prod.
          String fileExtension = resourceFileName.substring(lastPoint, resourceFileName.length());
          String configurationName = resourceFileName.substring(0, lastPoint);

          String[] filenameParts = configurationName.split("\\.");
          String configuration = "";
          String environment = ENV_DEFAULT;
          // A single part means an unsuffixed default file; otherwise the first part is the
          // configuration and the second the environment.
          if(filenameParts.length == 1) {
            configuration = configurationName;
          } else {
            configuration = filenameParts[0];
            environment = filenameParts[1];
          }
          // The environment's resources folder mirrors the in-package path below
          // resourceResult/environment.
          File targetDirectory = new File(resourceResult, environment + "/"+environmentResourcesFolder);
          if(!targetDirectory.exists()) {
            targetDirectory.mkdirs();
          }

          File targetFile = new File(targetDirectory, configuration + fileExtension);
          // Environment-specific copies replace whatever is there, including a default copy
          // written earlier in this loop.
          if(!environment.equals(ENV_DEFAULT)) {
            //We here have a concrete environmenta
            Files.copy(resourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }else {
            //We have a default resource. It should by default be moved to all the environments
            //but any particular environmente should have more chances of taking precdence if available
            //otherwise the default files should be taken by default

            for(String targetEnvironment: environments) {
              // A default file is copied to every environment, including the default one itself.
              targetDirectory = new File(resourceResult, targetEnvironment + "/"+environmentResourcesFolder);
              if(!targetDirectory.exists()) {
                targetDirectory.mkdirs();
              }
              targetFile = new File(targetDirectory, configuration + fileExtension);
              // Copying without REPLACE_EXISTING means an environment-specific file already
              // present wins, whichever order the files are listed in.
              try{
                Files.copy(resourceFile.toPath(), targetFile.toPath());
              }catch(FileAlreadyExistsException e1) {
                //We simply ignore this
              }
            }
          }

        } else {
          //We simply copy this file into all the resources Files

          for(String targetEnvironment: environments) {
            // Non-matching files go to every environment under their own name.
            File targetDirectory = new File(resourceResult, targetEnvironment + "/"+environmentResourcesFolder);
            if(!targetDirectory.exists()) {
              targetDirectory.mkdirs();
            }
            File targetFile = new File(targetDirectory, resourceFileName);
            // Copies without REPLACE_EXISTING, so an existing target throws
            // FileAlreadyExistsException up to execute.
            Files.copy(resourceFile.toPath(), targetFile.toPath());
          }

        }
      }
    }
  }

  /**
   * Builds one environment's archive and attaches it with the project's packaging as type and the
   * environment as classifier, so the default archive is attached with classifier default even
   * though its file name has none.
   */
  public void generateArtifactForEnvironment(String environment, File resourceResult,
                                             File unpackDirectory, String archiveExt, File manifest)
      throws MojoExecutionException, IOException {
    getLog().info( "Building environment: " + environment );

    try {
      // Folder filled by classifyResources for this environment.
      File targetDirectory = new File(resourceResult, environment);

      File archiveFile = createArchiveFile(unpackDirectory, targetDirectory, environment, archiveExt, manifest);
      //Attach the environment artifact to the project, classified by environment
      this.projectHelper.attachArtifact(this.mavenProject, mavenProject.getPackaging(), environment, archiveFile);
    } catch (NoSuchArchiverException e) {
      getLog().error("Archive creation failed.", e);
      throw new MojoExecutionException("Archive creation failed.", e);
    } catch (IOException e) {
      getLog().error("IO Exception.", e);
      throw new MojoExecutionException("IOException.", e);
    }
  }


  /**
   * Filter the project resources with the MavenResourcesFiltering component.
   * Plugin paramaters nonFilteredFileExtensions, encoding are used to fulfill
   * the filtering.
   *
   * @throws MojoExecutionException if the filtering process failed
   */
  protected void filterResources(File outputDirectory) throws MojoExecutionException {
    // Filters every file under sourceDirectory into the given folder, which shadows the
    // outputDirectory field.
    Resource res = new Resource();
    res.setDirectory(sourceDirectory.getAbsolutePath());
    res.setFiltering(true);
    res.setIncludes(Collections.singletonList("**/*"));
    //Empty list of filter property files
    List<String> filtersFile = new ArrayList<>();


    // No filter property files are given, so values come from the project and session.
    MavenResourcesExecution execution = new MavenResourcesExecution(
        Collections.singletonList( res ), outputDirectory, mavenProject, encoding, filtersFile,
        nonFilteredFileExtensions, mavenSession );

    execution.setEscapeString( escapeString );
    execution.setSupportMultiLineFiltering( supportMultiLineFiltering );
    execution.setIncludeEmptyDirs( includeEmptyDirs );
    execution.setEscapeWindowsPaths( escapeWindowsPaths );
    execution.setFilterFilenames( filterFilenames );
    // Overwrite makes filtering rewrite files even when the target looks newer.
    execution.setOverwrite( true );
    execution.setDelimiters( delimiters, useDelimiters );
    execution.setEncoding(encoding);
    // Repeats the extensions already given to the constructor; only a non-null list is set again.
    if (this.nonFilteredFileExtensions!=null) {
      execution.setNonFilteredFileExtensions(this.nonFilteredFileExtensions);
    }

    try {
      mavenResourcesFiltering.filterResources( execution );
    } catch (MavenFilteringException e) {
      getLog().error( "Failure during filtering.", e );
      throw new MojoExecutionException("Failure during filtering.", e);
    }
  }

  /**
   * Deletes the folder if present and recreates it empty; failing to create it stops the goal.
   */
  private void recreateFolder(File folder) throws MojoExecutionException {
    if (folder.exists()) {
      try {
        org.apache.maven.shared.utils.io.FileUtils.deleteDirectory(folder);
      } catch (IOException e) {
        throw new MojoExecutionException("Failed to delete " + folder.getAbsolutePath(), e);
      }
    }
    if (!folder.mkdirs()) {
      throw new MojoExecutionException("Couldn't create unpack directory " + folder.getAbsolutePath());
    }
  }
}
