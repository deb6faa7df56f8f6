package seltato;

/** Something that holds extensions by OID. */
public interface ExtensionContainer {

   Attribute[] findExtensions(Oid oid);

   Attribute[] getExtensionsByOid(Oid oid);
}
