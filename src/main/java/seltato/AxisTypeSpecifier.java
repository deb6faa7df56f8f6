/*
 * Axis specifier given directly by an axis code, with no AxisName. Child and descendant-or-self
 * count zero width; every other axis counts one.
 */
package seltato;

public class AxisTypeSpecifier extends AxisSpecifier {
    
    private int type;
    
    public AxisTypeSpecifier(int type) {
        super(null);
        this.type = type;
    }

    @Override
    public int getWidth() {
        return (type==AxisName.CHILD || type==AxisName.DESCENDANT_OR_SELF) ? 0 : 1;
    }

    @Override
    public int getAxisType() {
        return type;
    }
}
