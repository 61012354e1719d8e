package jalrero.com.hybridapp.dataservice;

/**
 * 푸시 서버의 JSON 응답: {"result":"success"|"fail","message":"..."}
 */
public class ResponseModel {
    public String result;
    public String message;
}
