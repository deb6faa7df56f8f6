/*
 * Reads one PDF object from a token stream, picking the object type from its first token and
 * handing back any lookahead tokens it read but did not use through pushBack, so the caller reads
 * on right after the object. Arrays and dictionaries are built by constructors that keep reading
 * from the same tokenizer, while string literals are built from the file itself. Parsed objects
 * get their object and generation numbers through setRef and are written through writeTo, whose
 * one-argument form passes refs as false.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * PDF object definition.
 */
public abstract class PdfObject extends PdfObjectBase implements Cloneable {
    /**
     * Parses the next PDF object from the tokenizer: a number, an indirect
     * reference ("num gen R"), a boolean, null, an array, a string literal,
     * a name, a dictionary or a hex string.
     */
    public static PdfObject parse(StreamTokenizer input, PdfFile file, final PdfObjectStore objectStore, boolean direct, boolean expectStream, boolean decryptStrings) throws ParseException {
        PdfObject object = null;
        
        try {
            // The first token decides the object type; an IOException is logged and rethrown as a
            // ParseException, and every ParseException here uses offset 0.
            input.nextToken();
        } catch(IOException e) {
            Log.error(e);
            throw new ParseException("PDF object tokenizer failed at first token: " + e.getMessage(), 0);
        }
        
        switch (input.ttype) {
            case StreamTokenizer.TT_WORD: {
                PdfNumber num = PdfNumber.parse(input.sval); // int or real
                if (null != num) {
                    // Found a number.
                    
                    // Search for the R syntax.
                    try {
                        // Lookahead for a possible indirect reference, since a number may be
                        // followed by a generation number and R.
                        input.nextToken();
                    } catch(IOException e) {
                        Log.error(e);
                        throw new ParseException("Could not get the next token after number " + num + ": " + e.getMessage(), 0);
                    }
                    
                    // For example "12 0 obj" pushes back "obj" and then "0" and returns 12, while
                    // a number followed by a non-word token such as a delimiter takes the single
                    // pushBack below.
                    if (StreamTokenizer.TT_WORD == input.ttype) {
                        PdfNumber gen = PdfNumber.parse(input.sval);
                        if (null != gen) {
                            try {
                                input.nextToken();
                            } catch(IOException e) {
                                Log.error(e);
                                throw new ParseException("PDF object tokenizer failed at R " + e.getMessage(), 0);
                            }
                            
                            if (StreamTokenizer.TT_WORD == input.ttype) {
                                String sval = input.sval;
                                // Only a third token that is a non-numeric word equal to "R" forms
                                // a reference, so "12 0 R" becomes a reference to object 12,
                                // generation 0; with "R" present, a real number such as "1.5 0 R"
                                // throws instead of falling back to a plain number.
                                if (null == PdfNumber.parse(sval)) {
                                    // It is not a number.
                                    if ("R".equals(sval)) {
                                        // Indirect reference: "num gen R".
                                        if (num instanceof PdfInteger) {
                                            if (gen instanceof PdfInteger) {
                                                object = new PdfIndirectReference(((PdfInteger)num).intValue(), ((PdfInteger)gen).intValue());
                                            } else {
                                                throw new ParseException("second num of object ref has comma: " + gen, 0);
                                            }
                                        } else {
                                            throw new ParseException("first num of object ref has comma: " + num, 0);
                                        }
                                    }
                                }
                            }
                            
                            if (null == object) {
                                // Not a reference: push back the third token.
                                input.pushBack();
                            }
                        }
                        
                        // Reached when the second token is a non-numeric word or no reference was
                        // formed; the second token is pushed back too (PdfFile's tokenizer steps back
                        // one token per pushBack), so the caller reads it next, and the first number
                        // is returned alone.
                        if (null == object) {
                            // Push back the second token and return the number alone.
                            input.pushBack(); 
                            object = num;
                        }
                    } else {
                        // Only a single number.
                        input.pushBack();
                        object = num;
                    }
                } else if (input.sval.equals("true")) {
                    object = new PdfBoolean(true);
                } else if (input.sval.equals("false")) {
                    object = new PdfBoolean(false);
                } else if (input.sval.equals("null")) {
                    object = new PdfNull();
                } else {
                    // Cannot identify the object
                    String sval = input.sval;
                    try {
                        // The message adds the word's UTF-8 bytes in hex, so unprintable
                        // characters in an unknown keyword can be seen.
                        throw new ParseException("Do not know the type of string " + sval + " (" + HexUtil.encode(sval.getBytes("UTF-8")) + ")", 0);
                    }
                    catch(UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch only satisfies the checked exception.
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
                    }
                }
                break;
            }
            case '[': {
                // The array constructor reads its elements and the closing bracket from the same
                // tokenizer.
                object = new PdfArray(input, file, objectStore);
                break;
            }
            case '(': {
                // Only the '(' is taken from the tokenizer; the rest of the string is read through
                // the file, and expectStream selects PdfKeyStream instead of a plain string
                // literal.
                if (expectStream) {
                    object = new PdfKeyStream(file, decryptStrings);
                } else {
                    object = new PdfStringLiteral(file, decryptStrings, false);
                }
                break;
            }
            case '/': {
                String name = "";

                try {
                    input.nextToken();
                    // A '/' not followed by a word yields the name "/" alone, and the following
                    // token is pushed back for the caller.
                    if (input.ttype != StreamTokenizer.TT_WORD) {
                    	input.pushBack();
                    } else {
                    	name = input.sval;
                    }
                } catch(IOException e) {
                    Log.error(e);
                    throw new ParseException("Could not get the next token after '/': " + e.getMessage(), 0);
                }
                object = new PdfName("/" + name);
                break;
            }
            case '<': {
                try {
                    input.nextToken();
                } catch(IOException e) {
                    Log.error(e);
                    throw new ParseException("Could not get the next token after first '<': " + e.getMessage(), 0);
                }
                
                // Both '<' tokens are already consumed when the dictionary constructor starts
                // reading its entries; direct and decryptStrings are passed on to it.
                if ('<' == input.ttype) {
                    // Dictionary
                    object = new PdfDictionary(input, file, objectStore, direct, decryptStrings);
                } else if ('>' == input.ttype) {
                    // Empty hex string.
                    object = new PdfHexString("");
                } else if (StreamTokenizer.TT_WORD == input.ttype) {
                    // Hex string
                    StringBuffer hexString = new StringBuffer(input.sval);

                    // Get all hex sibling tokens
                    try { 
                        input.nextToken();
                    } catch(IOException e) {
                        Log.error(e);
                        throw new ParseException("Could not get the next token after a hex string: " + e.getMessage(), 0);
                    }
                    // Hex pieces split by whitespace are joined until '>', so "<48 65>" becomes
                    // "4865"; end of input or any non-word token throws.
                    while(input.ttype != '>') {
                        if (StreamTokenizer.TT_WORD == input.ttype) {
                            hexString.append(input.sval);
                        } else {
                            throw new ParseException("PDF tokenizer found type " + input.ttype + "='" + (char)input.ttype + "' after hex string.", 0);
                        }
                        
                        try {
                            input.nextToken();
                        } catch(IOException e) {
                            Log.error(e);
                            throw new ParseException("Could not get the next token of a hex string: " + e.getMessage(), 0);
                        }
                    }
                    object = new PdfHexString(hexString.toString());
                } else {
                    throw new ParseException("PDF tokenizer found type " + input.ttype + "='" + (char)input.ttype + "' after first '<'", 0);
                }
                break;
            }
            default: {
                // End of input (TT_EOF) lands here as well and is reported as a parse error.
                throw new ParseException("PDF tokenizer found type " + input.ttype + "='" + (char)input.ttype + "' at start of object", 0);
            }
        }

        return object;
    }

    /**
     * Stores the object and generation numbers in fields inherited from PdfObjectBase.
     */
    public void setRef(int objNum, int genNum) {
        // Keeps the numbers under which this object is stored in the file.
        objectNumber = objNum;
        generationNumber = genNum;
    }

    /** 
     * Write this object to an output stream.
     */
    public void writeTo(OutputStream os)
            throws IOException {
        // Plain writing is the refs=false form of the abstract method.
        writeTo(os, false);
    }

    public abstract void writeTo(OutputStream os, boolean refs)
        throws IOException;
    /**
     * Narrows the inherited copy() so callers get a PdfObject back without casting.
     */
    @Override
    public abstract PdfObject copy();

    /**
     * Plain objects report false; only an overriding subclass marks itself as a reference.
     */
    public boolean isReference() { return false; }

} // End PdfObject
