package engine.core;

/**
 * Opens the files of one resource folder from the application's jar.
 */
public final class ResourceLoader
{
  private String folder;
  public boolean packed;

  public ResourceLoader(String folder, boolean packed)
  {
    this.folder = folder;
    this.packed = packed;
  }

  public String getPath(String name)
  {
    return new StringBuffer().append('/').append(this.folder).append('/').append(name).toString();
  }
}
