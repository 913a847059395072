/*
 * Maps a numeric backend error code to an enum name and a message by a linear search over
 * values(). A code with no match, say 7, gives UNKNOWN_7 and the generic message followed by 7.
 */
package enums;

/**
 * Names and messages for BackendException.errorCode; an unknown code gets a generic name and message.
 */
public enum BackendErrors {
   VPN_NOT_AUTHORIZED(1, "未授予 VPN 权限"),
   TUNNEL_MISSING_CONFIG(2, "隧道缺少配置");

   private final int code;
   private final String message;

   BackendErrors(int code, String message) {
      this.code = code;
      this.message = message;
   }

   public static String errorName(int code) {
      for (BackendErrors error : values()) {
         if (error.code == code) {
            return error.name();
         }
      }
      return "UNKNOWN_" + code;
   }

   public static String errorMessage(int code) {
      for (BackendErrors error : values()) {
         if (error.code == code) {
            return error.message;
         }
      }
      return "未知错误 " + code;
   }
}
