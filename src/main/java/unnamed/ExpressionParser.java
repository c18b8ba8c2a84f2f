/*
 * Holds the working state for parsing an expression: operand and operator index lists, the
 * operator characters and a nine-by-nine table sized to match them, and the expression text with a
 * scan position and end.
 */
package unnamed;

public final class ExpressionParser {

   public ScriptRunner game;
   IndexList operands = new IndexList(20);
   IndexList operators = new IndexList(20);
   final String operatorChars = new String("><=&|!()#");
   final byte[][] precedence = new byte[][]{{62, 62, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 60, 60, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 62, 60, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 61, 69}, {62, 62, 62, 62, 62, 62, 69, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 69, 61}};
   String expression;
   int position;
   int end;


   public ExpressionParser() {}

   public ExpressionParser(ScriptRunner game) {
      this.game = game;
   }
}
