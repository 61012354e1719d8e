/*
 * Text fields of a talk post; each non-null one becomes a multipart field.
 */
package jalrero.com.hybridapp.upload;

public class UserDataVO {
    public String ghId;
    public String memberId;
    public String comment;
    public String score;
    public String memberImg;
    public String seqId;
}
