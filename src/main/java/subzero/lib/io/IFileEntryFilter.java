package subzero.lib.io;

// NOTE: this could probably be made generic by replacing IFileEntry parameter
// with a generic type argument
/**
 * File type filter.
 */
public interface IFileEntryFilter {
  /**
   * Decides for each entry whether it passes the filter.
   */
  public boolean accept(IFileEntry fileEntry);
}
