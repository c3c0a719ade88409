package unnamed;

/**
 * This is a Cell class.
 */




public final class Cell
{
	int posX;
	int posY;
	int frame;
	boolean visible;
	byte cellType;
	
}
