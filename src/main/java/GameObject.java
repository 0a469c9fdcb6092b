/*
 * Holds a scene object's position, offset and size, and keeps a six-int bounding box in step with
 * them. setPosition rebuilds the whole box from position minus offset plus size, while setSize
 * only moves the far corner. Static helpers test point containment and 2D or 3D box overlap on
 * such arrays. copyFrom copies geometry and links the two objects through one shared, incremented
 * copy counter. The event, update and paint hooks do nothing here.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
	/**
	 * Shared starting value that getWeight gives an object whose copy counter is still null.
	 */
	public static final Integer ONE = new Integer(1);

	 int ownerIndex;
	 int slotIndex;
	 Integer copyCount;
	 
	 public int type;
	 public Container anchor;
	 protected int targetId;
	 public int flags;
	 protected int offsetX;
	 protected int offsetY;
	 protected int offsetZ;
	 public int posX;
	 public int posY;
	 public int posZ;
	 public int sizeX;
	 public int sizeY;
	 public int sizeZ;
	 /**
	  * Layout is [x0, y0, x1, y1, z0, z1], with each minimum equal to the position minus the
	  * offset and each maximum equal to that minimum plus the size.
	  */
	 public int[] bounds;
	 protected int extraState;
	 
	 public GameObject () {
		 bounds = new int[6];
		 this.ownerIndex = -1;
         this.slotIndex = -1;
	 }

	public final void setPosition(int x, int y, int z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		// For example, posX 10, offsetX 2 and sizeX 5 give bounds[0] = 8 and bounds[2] = 13.
		this.bounds[0] = this.posX - this.offsetX;
		this.bounds[2] = this.bounds[0] + this.sizeX;
		this.bounds[1] = this.posY - this.offsetY;
		this.bounds[3] = this.bounds[1] + this.sizeY;
		this.bounds[4] = this.posZ - this.offsetZ;
		this.bounds[5] = this.bounds[4] + this.sizeZ;
	}

	public final void setSize(int x, int y, int z) {
		this.sizeX = x;
		this.sizeY = y;
		this.sizeZ = z;
		setBoxSize(this.bounds, x, y, z);
	}

	/**
	 * type, anchor, targetId and flags are not copied. sourceObj.copyCount must be non-null, as
	 * getWeight makes it, or the unboxing below throws NullPointerException.
	 */
	public void copyFrom(GameObject sourceObj) {
		this.extraState = sourceObj.extraState;
		
		this.copyCount = sourceObj.copyCount;
		this.offsetX = sourceObj.offsetX;
		this.offsetY = sourceObj.offsetY;
		this.offsetZ = sourceObj.offsetZ;
		this.posX = sourceObj.posX;
		this.posY = sourceObj.posY;
		this.posZ = sourceObj.posZ;
		this.sizeX = sourceObj.sizeX;
		this.sizeY = sourceObj.sizeY;
		this.sizeZ = sourceObj.sizeZ;
		for(int i = 0; i < 6; ++i) {
			this.bounds[i] = sourceObj.bounds[i];
		}

		// both objects share the incremented copy counter
		int count = this.copyCount;
		// For example, a count of 1 becomes a new Integer 2 that both objects then reference.
		this.copyCount = new Integer(++count);
		sourceObj.copyCount = this.copyCount;
	}
  
	public final boolean hasFlag(final int flag) {
		if((this.flags & flag) != 0) {
			return true;
		}
		return false;
	}
  
	public final void clearFlag(final int flag) {
		this.flags &= ~flag;
	}
  
	public final void setFlag(final int flag) {
		this.flags |= flag;
	}
	
	public boolean handleEvent(GameObject src, int eventType,
			Object params, int data) {
		return false;
	   }

	public void update(int delta) {
	}
  
	/**
	 * The argument is ignored; the call always returns 100 and sets copyCount to ONE if it was
	 * null.
	 */
	public int getWeight(int weight) {
		if (this.copyCount == null) {
			this.copyCount = ONE;
		}
		return 100;
	}

	public void paint(Graphics g) {
	}

	public boolean intersects(GameObject other) {
		return false;
	}

	public static final boolean containsPointIn(int pX, int pY, int[] pBbox) {
		return containsPoint(pX, pY, pBbox[0], pBbox[1], pBbox[2], pBbox[3]);
	}

	public static final boolean containsPoint(int ptX, int ptY, int bboxX0,
			int bboxY0, int bboxX1, int bboxY1) {
		// The box is half-open: a point on x0 or y0 is inside, and a point on x1 or y1 is outside.
		if(ptX >= bboxX0 && ptX < bboxX1 && ptY >= bboxY0 && ptY < bboxY1) {
			return true;
		}
		return false;
	}

	public static final boolean overlaps2D(int[] pBbox0, int[] pBbox1) {
		// Uses strict less-than, so boxes that only share an edge do not overlap; z is ignored
		// here.
		if(AppNFL2006.max(pBbox0[0], pBbox1[0])
				< AppNFL2006.min(pBbox0[2], pBbox1[2])
				&& AppNFL2006.max(pBbox0[1], pBbox1[1])
						< AppNFL2006.min(pBbox0[3], pBbox1[3])
				) {
			return true;
		}
		return false;
	}

	public static final void setBoxSize(int[] pBbox, int sizeX, int sizeY, int sizeZ) {
		pBbox[2] = pBbox[0] + sizeX;
		pBbox[3] = pBbox[1] + sizeY;
		pBbox[5] = pBbox[4] + sizeZ;
	}

	public static final boolean overlaps3D(int[] pBbox0, int[] pBbox1) {
		if(AppNFL2006.max(pBbox0[0], pBbox1[0])
				< AppNFL2006.min(pBbox0[2], pBbox1[2])
				&& AppNFL2006.max(pBbox0[1], pBbox1[1])
						< AppNFL2006.min(pBbox0[3], pBbox1[3])
				&& AppNFL2006.max(pBbox0[4], pBbox1[4])
						< AppNFL2006.min(pBbox0[5], pBbox1[5])
				) {
			return true;
		}
		return false;
	}
}
