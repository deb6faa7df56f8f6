/*
 * Turns XPath 1.0 text into an expression tree in two passes: tokenize splits the text into typed
 * tokens closed by an END token, then a recursive-descent parser walks that list with one cursor,
 * one method per grammar level from orExpr down to primaryExpr. Binary levels build left-nested
 * nodes, so a-b-c groups as (a-b)-c. The END token lets lookahead run off the end without failing,
 * and parse reports any tokens the grammar left over. Errors are ParseExceptions carrying the
 * character offset of the offending token.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses XPath 1.0 expression text into an expression tree.
 */
public final class XPathParser
{
   /**
    * Token kinds; NAME also covers the keywords and, or, div and mod, axis names and prefixed
    * names, which the parser tells apart by position.
    */
   private static final int NAME = 1, LITERAL = 2, NUMBER = 3, VARIABLE = 4, SYMBOL = 5, END = 6;

   /**
    * One token with its exact source text and start offset; literals keep their quotes, and
    * variables lose the $.
    */
   private static final class Token
   {
      final int type;
      final String text;
      final int pos;

      Token( int type, String text, int pos )
      {
         this.type = type;
         this.text = text;
         this.pos = pos;
      }
   }

   private final List<Token> tokens;
   /**
    * Cursor into tokens; each parsing method leaves it on the first token it did not use.
    */
   private int index;

   private XPathParser( List<Token> tokens )
   {
      this.tokens = tokens;
   }

   /**
    * Parses an XPath expression.
    * @exception ParseException on a syntax error, with its character position.
    */
   public static OrExpr parse( String xpath ) throws ParseException
   {
      XPathParser p = new XPathParser( tokenize( xpath ) );
      OrExpr expr = p.orExpr();
      // Leftover tokens are an error here: "a b" parses a, stops at b and fails with "Unexpected
      // 'b'".
      if( p.peek().type != END )
         throw p.error( "Unexpected '" + p.peek().text + "'" );
      return expr;
   }

   private static boolean isNameStart( char c )
   {
      return Character.isLetter( c ) || c == '_';
   }

   /**
    * A colon is not a name character; tokenize joins the prefix and the local name itself.
    */
   private static boolean isNameChar( char c )
   {
      return Character.isLetterOrDigit( c ) || c == '_' || c == '-' || c == '.';
   }

   private static List<Token> tokenize( String s ) throws ParseException
   {
      List<Token> list = new ArrayList<Token>();
      int i = 0;
      int n = s.length();
      while( i < n )
      {
         char c = s.charAt( i );
         int start = i;
         if( Character.isWhitespace( c ) )
         {
            i++;
            continue;
         }
         if( c == '\'' || c == '"' )
         {
            // Literals have no escapes and end at the next quote of the same kind, so 'it''s'
            // yields two literals.
            int end = s.indexOf( c, i + 1 );
            if( end < 0 )
               throw new ParseException( "Unterminated literal", i );
            list.add( new Token( LITERAL, s.substring( i, end + 1 ), i ) );
            i = end + 1;
         }
         else if( Character.isDigit( c )
            || ( c == '.' && i + 1 < n && Character.isDigit( s.charAt( i + 1 ) ) ) )
         {
            // A number starts with a digit, or with a dot and then a digit, so ".5" is a number
            // while "." and ".." stay symbols; "3." is a number too.
            while( i < n && Character.isDigit( s.charAt( i ) ) )
               i++;
            if( i < n && s.charAt( i ) == '.' )
               for( i++;i < n && Character.isDigit( s.charAt( i ) );i++ )
                  ;
            list.add( new Token( NUMBER, s.substring( start, i ), start ) );
         }
         else if( c == '$' || isNameStart( c ) )
         {
            if( c == '$' )
               i++;
            // The $ must be directly followed by a name start, so "$ x" fails with "Name
            // expected".
            if( i >= n || !isNameStart( s.charAt( i ) ) )
               throw new ParseException( "Name expected", i );
            while( i < n && isNameChar( s.charAt( i ) ) )
               i++;
            // A QName or p:* is one token, but not an axis name before "::".
            if( i + 1 < n && s.charAt( i ) == ':' && s.charAt( i + 1 ) != ':' )
            {
               // If neither * nor a name start follows the colon, the name ends before it, and the
               // lone colon is then rejected as an unexpected character.
               char d = s.charAt( i + 1 );
               if( d == '*' )
                  i += 2;
               else if( isNameStart( d ) )
                  for( i++;i < n && isNameChar( s.charAt( i ) );i++ )
                     ;
            }
            // The position points at the $ of a variable, while its text leaves the $ out.
            list.add( new Token( c == '$' ? VARIABLE : NAME, s.substring( c == '$' ? start + 1 : start, i ), start ) );
         }
         else
         {
            // Two-character symbols are tried first so "!=" or "//" is not split; at the last
            // character there is no pair, and a lone "!" is rejected.
            String two = i + 1 < n ? s.substring( i, i + 2 ) : "";
            if( two.equals( "//" ) || two.equals( "::" ) || two.equals( ".." ) || two.equals( "!=" )
               || two.equals( "<=" ) || two.equals( ">=" ) )
               i += 2;
            else if( "/|+-=<>*()[],@.".indexOf( c ) >= 0 )
               i++;
            else
               throw new ParseException( "Unexpected character '" + c + "'", i );
            list.add( new Token( SYMBOL, s.substring( start, i ), start ) );
         }
      }
      // The END token sits at the text length, so errors at the end report that position.
      list.add( new Token( END, "end of expression", n ) );
      return list;
   }

   private Token peek()
   {
      return tokens.get( index );
   }

   private Token peek( int ahead )
   {
      // Lookahead past the end clamps to the END token instead of failing.
      return tokens.get( Math.min( index + ahead, tokens.size() - 1 ) );
   }

   private boolean at( String symbol )
   {
      Token t = peek();
      // Only symbol and name tokens match, so keywords such as and or div are found by their text
      // while literals and numbers never match.
      return ( t.type == SYMBOL || t.type == NAME ) && t.text.equals( symbol );
   }

   private Token next()
   {
      return tokens.get( index++ );
   }

   private void expect( String symbol ) throws ParseException
   {
      if( !at( symbol ) )
         throw error( "'" + symbol + "' expected instead of '" + peek().text + "'" );
      index++;
   }

   private ParseException error( String message )
   {
      // Reports the position of the current token, so the cursor must still be on the offending
      // token when the error is built.
      return new ParseException( message + " at position " + peek().pos, peek().pos );
   }

   /**
    * Each further operand nests the result on the left, as at every binary level below.
    */
   private OrExpr orExpr() throws ParseException
   {
      OrExpr e = new OrExpr( andExpr() );
      while( at( "or" ) )
      {
         index++;
         e = new OrExpr( e, andExpr() );
      }
      return e;
   }

   private AndExpr andExpr() throws ParseException
   {
      AndExpr e = new AndExpr( equalityExpr() );
      while( at( "and" ) )
      {
         index++;
         e = new AndExpr( e, equalityExpr() );
      }
      return e;
   }

   private EqualityExpr equalityExpr() throws ParseException
   {
      EqualityExpr e = new EqualityExpr( relationalExpr() );
      while( peek().type == SYMBOL && ( at( "=" ) || at( "!=" ) ) )
      {
         boolean equal = next().text.equals( "=" );
         e = new EqualityExpr( e, relationalExpr(), equal );
      }
      return e;
   }

   private RelationalExpr relationalExpr() throws ParseException
   {
      RelationalExpr e = new RelationalExpr( additiveExpr() );
      while( peek().type == SYMBOL && ( at( "<" ) || at( ">" ) || at( "<=" ) || at( ">=" ) ) )
      {
         // The operator text is turned into a numeric code for the new node.
         int code = OperatorToken.parse( next().text, 0 ).getCode();
         e = new RelationalExpr( e, additiveExpr(), code );
      }
      return e;
   }

   private AdditiveExpr additiveExpr() throws ParseException
   {
      AdditiveExpr e = new AdditiveExpr( multiplicativeExpr() );
      while( peek().type == SYMBOL && ( at( "+" ) || at( "-" ) ) )
      {
         boolean add = next().text.equals( "+" );
         e = new AdditiveExpr( e, multiplicativeExpr(), add );
      }
      return e;
   }

   private MultiplicativeExpr multiplicativeExpr() throws ParseException
   {
      MultiplicativeExpr e = new MultiplicativeExpr( unaryExpr() );
      // In operator position "*" multiplies and the names div and mod are operators.
      while( at( "*" ) || ( peek().type == NAME && ( at( "div" ) || at( "mod" ) ) ) )
      {
         int code = OperatorToken.parse( next().text, 0 ).getCode();
         e = new MultiplicativeExpr( e, unaryExpr(), code );
      }
      return e;
   }

   private UnaryExpr unaryExpr() throws ParseException
   {
      // Minus may repeat, so "--1" nests two UnaryExprs; an operand without minus is still wrapped
      // once.
      if( peek().type == SYMBOL && at( "-" ) )
      {
         index++;
         return new UnaryExpr( unaryExpr() );
      }
      return new UnaryExpr( unionExpr() );
   }

   private UnionExpr unionExpr() throws ParseException
   {
      UnionExpr e = new UnionExpr( pathExpr() );
      while( peek().type == SYMBOL && at( "|" ) )
      {
         index++;
         e = new UnionExpr( e, pathExpr() );
      }
      return e;
   }

   private static boolean isNodeType( String name )
   {
      // These four names followed by "(" are node tests, not function calls; without "(" they are
      // plain element names.
      return name.equals( "comment" ) || name.equals( "text" )
         || name.equals( "processing-instruction" ) || name.equals( "node" );
   }

   private PathExpr pathExpr() throws ParseException
   {
      Token t = peek();
      // One token of lookahead, plus one more for names, picks a filter expression (literal,
      // number, variable, parenthesis or function call) over a location path, so count(x) is a
      // call but text() is a step.
      boolean filter = t.type == LITERAL || t.type == NUMBER || t.type == VARIABLE
         || ( t.type == SYMBOL && t.text.equals( "(" ) )
         || ( t.type == NAME && peek( 1 ).text.equals( "(" ) && peek( 1 ).type == SYMBOL
            && !isNodeType( t.text ) );
      if( filter )
      {
         FilterExpr f = filterExpr();
         if( peek().type == SYMBOL && ( at( "/" ) || at( "//" ) ) )
         {
            // A filter may go on as a path, as in f(x)/a; child is true for "/" and false for
            // "//".
            boolean child = next().text.equals( "/" );
            return new PathExpr( f, relativePath(), child );
         }
         return new PathExpr( f );
      }
      if( t.type == SYMBOL && t.text.equals( "/" ) )
      {
         index++;
         // A lone "/" may stand alone, so the relative path is parsed only when a step token
         // follows; otherwise it is null.
         return new PathExpr( startsStep() ? relativePath() : null, false );
      }
      if( t.type == SYMBOL && t.text.equals( "//" ) )
      {
         index++;
         // After a leading "//" a step is required; relativePath fails otherwise.
         return new PathExpr( relativePath(), true );
      }
      return new PathExpr( relativePath() );
   }

   private boolean startsStep()
   {
      Token t = peek();
      // A step begins with a name (which may be an axis or a node type), *, @, . or ..
      return t.type == NAME || ( t.type == SYMBOL
         && ( t.text.equals( "*" ) || t.text.equals( "@" ) || t.text.equals( "." ) || t.text.equals( ".." ) ) );
   }

   private StepExpr relativePath() throws ParseException
   {
      StepExpr e = new StepExpr( step() );
      while( peek().type == SYMBOL && ( at( "/" ) || at( "//" ) ) )
      {
         // "a//b" is a/descendant-or-self::node()/b.
         if( next().text.equals( "//" ) )
            e = new StepExpr( e, new AxisStep( new AxisTypeSpecifier( AxisName.DESCENDANT_OR_SELF ),
               new Step( new NodeTypeTest( "node" ), null ), new ComparisonExpr[0] ) );
         e = new StepExpr( e, step() );
      }
      return e;
   }

   private AxisStep step() throws ParseException
   {
      if( !startsStep() )
         throw error( "Location step expected instead of '" + peek().text + "'" );
      // . and .. take no axis, node test or predicates; a following "[" is left unconsumed for the
      // callers.
      if( at( "." ) || at( ".." ) )
         return new AbbreviatedStep( new StringToken( next().text ) );
      AxisSpecifier axis;
      if( at( "@" ) )
      {
         index++;
         axis = new AxisTypeSpecifier( AxisName.ATTRIBUTE );
      }
      else if( peek().type == NAME && peek( 1 ).type == SYMBOL && peek( 1 ).text.equals( "::" ) )
      {
         // A name is an axis only when "::" follows; an unknown axis name fails in AxisName, and
         // the name's position is added to that message.
         Token name = next();
         index++;
         try
         {
            axis = new AxisSpecifier( new AxisName( name.text ) );
         }
         catch( ParseException e )
         {
            throw new ParseException( e.getMessage() + " at position " + name.pos, name.pos );
         }
      }
      else
         axis = new AxisTypeSpecifier( AxisName.CHILD );
      Step test = nodeTest();
      List<ComparisonExpr> predicates = new ArrayList<ComparisonExpr>();
      // Any number of predicates, each a full expression in brackets, kept in source order.
      while( peek().type == SYMBOL && at( "[" ) )
         predicates.add( predicate() );
      return new AxisStep( axis, test, predicates.toArray( new ComparisonExpr[predicates.size()] ) );
   }

   private Step nodeTest() throws ParseException
   {
      Token t = peek();
      if( t.type == SYMBOL && t.text.equals( "*" ) )
      {
         index++;
         return new Step( new NodeTest() );
      }
      if( t.type != NAME )
         throw error( "Node test expected instead of '" + t.text + "'" );
      index++;
      // Only processing-instruction takes a literal; text('x') fails when expect meets the literal
      // instead of ")".
      if( isNodeType( t.text ) && at( "(" ) && peek().type == SYMBOL )
      {
         index++;
         StringLiteral literal = null;
         if( peek().type == LITERAL && t.text.equals( "processing-instruction" ) )
            literal = new StringLiteral( next().text );
         expect( ")" );
         return new Step( new NodeTypeTest( t.text ), literal );
      }
      // The token may be prefix:local or prefix:* from tokenize; "dsig:Signature" gives prefix
      // dsig and local name Signature, while "p:*" keeps only the prefix.
      int colon = t.text.indexOf( ':' );
      if( colon < 0 )
         return new Step( new NodeTest( new QNameTest( name( t.text ) ) ) );
      String local = t.text.substring( colon + 1 );
      if( local.equals( "*" ) )
         return new Step( new NodeTest( name( t.text.substring( 0, colon ) ) ) );
      return new Step( new NodeTest( new QNameTest( name( t.text.substring( 0, colon ) ), name( local ) ) ) );
   }

   private static NamespacePrefix name( String text )
   {
      NamespacePrefix n = new NamespacePrefix();
      n.add( new StringToken( text ) );
      return n;
   }

   private ComparisonExpr predicate() throws ParseException
   {
      expect( "[" );
      OrExpr e = orExpr();
      expect( "]" );
      return new ComparisonExpr( e );
   }

   private FilterExpr filterExpr() throws ParseException
   {
      FilterExpr f = new FilterExpr( primaryExpr() );
      while( peek().type == SYMBOL && at( "[" ) )
         f = new FilterExpr( f, predicate() );
      return f;
   }

   private PrimaryExpr primaryExpr() throws ParseException
   {
      Token t = next();
      switch( t.type )
      {
         case VARIABLE:
         {
            UnitExpr v = new UnitExpr();
            v.add( new StringToken( t.text ) );
            return new PrimaryExpr( v );
         }
         case LITERAL:
            return new PrimaryExpr( new StringLiteral( t.text ) );
         case NUMBER:
         {
            // A whole number shorter than 18 digits stays an integer literal; others are split
            // into whole and fraction, an empty part becoming "0": ".5" gives 0 and 5, "3." gives
            // 3 and 0.
            int dot = t.text.indexOf( '.' );
            String whole = dot < 0 ? t.text : t.text.substring( 0, dot );
            String fraction = dot < 0 ? "0" : t.text.substring( dot + 1 );
            if( dot < 0 && whole.length() < 18 )
               return new PrimaryExpr( new NumberLiteral( whole ) );
            return new PrimaryExpr( new NumberLiteral( whole.isEmpty() ? "0" : whole,
               fraction.isEmpty() ? "0" : fraction ) );
         }
         case NAME:
         {
            // Only reached when pathExpr saw "(" after the name, so this is a function call;
            // arguments are full expressions split at commas, and "()" gives none.
            FunctionName name = new FunctionName();
            name.add( new StringToken( t.text ) );
            expect( "(" );
            List<OrExpr> args = new ArrayList<OrExpr>();
            if( !at( ")" ) )
            {
               args.add( orExpr() );
               while( peek().type == SYMBOL && at( "," ) )
               {
                  index++;
                  args.add( orExpr() );
               }
            }
            expect( ")" );
            return new PrimaryExpr( new FunctionCall( name, args.toArray( new OrExpr[args.size()] ) ) );
         }
         default:
            if( t.text.equals( "(" ) )
            {
               OrExpr e = orExpr();
               expect( ")" );
               return new PrimaryExpr( e );
            }
            // Steps back so the error names the token just read and its position.
            index--;
            throw error( "Expression expected instead of '" + t.text + "'" );
      }
   }
}
