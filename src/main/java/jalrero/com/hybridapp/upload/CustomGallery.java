/*
 * One image in the shared selection; uploads send only entries whose isWeb is false.
 */
package jalrero.com.hybridapp.upload;

public class CustomGallery {
    public String sdcardPath;
    public int count;
    public boolean isSeleted;
    public boolean isWeb;
    public String seqId;
    public String orientation;
}
