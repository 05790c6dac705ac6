/*
 * Names the five character-set codes 1 to 5; valueOf(int) maps a code back to its constant.
 */
package com.pribedex.fnc;

public enum Encoding {

  EVLLATIN1(1), EVLUNICODE(2), EVLSJIS(3), EVLGRAPHIC(4), EVLKANJI1(5);

  final int code;

  private Encoding(int code) {
    this.code = code;
  }

  public static Encoding valueOf(int code) {
    switch (code) {

      case 1: return EVLLATIN1;
      case 2: return EVLUNICODE;
      case 3: return EVLSJIS;
      case 4: return EVLGRAPHIC;
      case 5: return EVLKANJI1;

      // Any other code, such as 0 or 6, is rejected.
      default: throw new IllegalArgumentException("invalid encoding code: " + code);
    }
  }

}
