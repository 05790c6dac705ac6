package com.norsarel.teradata.fnc;

/**
 * The Clob class should be used for large character-based data, such as
 * JavaScript Object Notation (JSON), Extensible Markup Language (XML), XML
 * Schema, and other data stored in clob columns of a Teradata Database.
 */
public class Clob extends com.pribedex.fnc.Clob {
    /**
     * Fixed serial version; this subclass adds no state, so the serialized form is the parent's.
     */
    private static final long serialVersionUID = 1L;
}
