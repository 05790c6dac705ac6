/*
 * Groups one-character error codes with Return, the numeric status codes whose getErrorText builds
 * the message text for failures.
 */
package com.pribedex.fnc;

public interface ErrorCode {

  final static char ErrNullParam = '1';
  final static char ErrNullIndicator = '2';
  final static char ErrInvalidIntervalType = '3';
  final static char ErrMissingClass = '4';
  final static char ErrDebugPort = '5';
  final static char ErrJVMStart = '6';
  final static char ErrNoClass = '7';
  final static char ErrNoMethod = '8';
  final static char ErrInternalError = '9';
  final static char ErrException = 'A';
  final static char ErrBadSQLState = 'C'; // no 'B' code
  final static char ErrDecimalOverFlow = 'D';
  final static char ErrBadIntervalFormat = 'E';
  final static char ErrOverflow = 'F';
  final static char ErrMissJar = 'G';
  final static char ErrSecException = 'H';
  /**
   * BAD and THROWABLE both carry -4, so a status read back by number cannot tell them apart.
   */
  enum Return {

    OK(0),
    WAIT_FAILED(-98),
    REQUEST_FAILED(-99),
    ERROR(-1),
    ABORT(-2),
    EXCEPTION(-3),
    BAD(-4),
    THROWABLE(-4),
    OUT_OF_MEMORY(-5),
    ERRDISHOSTABORT(3110);


    int code;

    private Return(int code) {
      this.code = code;
    }

    String getErrorText(Throwable t) {
      String text;

      switch (this) {
        case REQUEST_FAILED: text = "Hybrid server event_req_set failed."; break;
        case WAIT_FAILED: text = "Hybrid server event_wait failed."; break;
        case OUT_OF_MEMORY:
        case THROWABLE:
        case EXCEPTION:
        case ABORT: text = "Hybrid server internal error " + code;

          if (t == null) {
            break;
          }

          StackTraceElement[] traces = t.getStackTrace();

          // the JVM may hand out throwables without a stack trace
          if (traces.length == 0) {
            break;
          }

          int line = traces[0].getLineNumber();
          String file = traces[0].getFileName();

          text += " encountered at " + file + " line " + line;

          break;
        case OK: text = null; break;

        default: throw new IllegalArgumentException("invalid return code:" + this);
      }

      return text;
    }

  }

}
