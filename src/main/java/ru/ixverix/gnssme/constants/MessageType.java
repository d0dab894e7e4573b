package ru.ixverix.gnssme.constants;

/**
 * Message payloads that the application hands to the screens by code.
 */
public final class MessageType {

   /**
    * Code 255: an error to show. Reason 1 is a refused mock provider, 2 the time ping, 3 the UDP
    * server; any other reason shows its message.
    */
   public static final class Error {
      public final int reason;
      public final String message;
      /**
       * Takes message before reason, the reverse of the field order.
       */
      public Error(String message, int reason) {
         this.reason = reason;
         this.message = message;
      }
   }
}
