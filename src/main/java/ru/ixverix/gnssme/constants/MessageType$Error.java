package ru.ixverix.gnssme.constants;

public final class MessageType$Error {
   public final int reason;
   public final String message;
   /**
    * Takes message before reason, the reverse of the field order.
    */
   public MessageType$Error(String message, int reason) {
      this.reason = reason;
      this.message = message;
   }
}
