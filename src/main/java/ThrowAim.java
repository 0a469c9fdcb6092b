/*
 * Models a throw aim and power meter. setPosition fixes a 140-degree window centred on a given
 * angle, and moveBy turns the aim within it and recomputes the target point from the anchor's
 * height. While flag 0x10 is set, update swings charge up and down and stores its fixedPow into
 * chargeFraction. paint draws the charge meter as a bar filled by chargeFraction over maxCharge,
 * and drawAim separately draws the aim line and two side markers. Angles and positions use 12
 * fractional bits and are shifted right by 12 for pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class ThrowAim extends GameObject {
	
    /**
     * Angle in degrees shifted left 12; minAimAngle and maxAimAngle lie 0x46000 (70 degrees) on
     * each side of the value given to setPosition.
     */
    private int aimAngle;
    private int maxAimAngle;
    private int minAimAngle;
    public int targetX;
    public int targetY;
    public int charge;
    /**
     * Uses the same fixedPow call as update, applied to the top charge 0x1800, so chargeFraction
     * equals maxCharge when the charge is full and the meter is full.
     */
    public int maxCharge;
    public int chargeFraction;
    public int color;
    public int chargeRate;
    
    public ThrowAim(){
    	this.chargeRate = 0x1000;
    	this.maxCharge = AppNFL2006.fixedPow(0x1800, 3);
		this.color = 0x7FFF;
    }
    
    public final boolean handleEvent(GameObject sender,
			 	int eventType, 
				Object param, 
				int keyMask){
	 return false;
 
    }
    
    public final int getWeight(int baseWeight) {
        return 100;
    }
    
    public final void paint(Graphics g){
    	AppNFL2006 NFL = AppNFL2006.instance;
		if((NFL.activeScreen.flags & 0x40) == 0)
			drawChargeMeter(g);
	}
	
	public final void drawAim(Graphics g){
		
		int line = 10;
		int ll = 5;
		int z = 2;
		int x = posX+anchor.posX;
    	int y = posY+anchor.posY;
		int x2 = targetX+anchor.posX;
		int y2 = targetY+anchor.posY;
		int Xstart = x >> 12;
		int Ystart = y >> 12;
	 
		int Xend = x2 >> 12;
		int Yend = y2 >> 12;

	    // Draws 11 lines whose start points spread from -5 to +5 pixels around the origin and meet
	    // at the target. Their red level runs from 152 at b = -5 to 232 at b = 5.
	    for(int b = -(line >> 1); b <= line >> 1; ++b) {
			g.setColor((b * 8 + 192 & 255) << 16);
			g.drawLine(Xstart + b, Ystart, Xend, Yend);
		}
		
		// left-pointing marker beside the target point
		Xstart = Xend - z;
		Ystart = Yend + z;
		
		// Each marker is red when its flag (0x20 left, 0x40 right) is set and yellow otherwise,
		// and is drawn as a small arrowhead from seven short lines.
		if((this.flags & 0x20) != 0)
			g.setColor(16711680);
		else
			g.setColor(16776960);
		
		for(int b = 3; b > 0; --b) {
			g.drawLine(Xstart - ll, Ystart - b, Xstart - ll - 3 + b, Ystart - b);
		}
		g.drawLine(Xstart - ll, Ystart, Xstart - ll - 3, Ystart);
		
		for(int b = 3; b > 0; --b) {
			g.drawLine(Xstart - ll, Ystart + b, Xstart - ll - 3 + b, Ystart + b);
		}

		if((this.flags & 0x40) != 0)
			g.setColor(16711680);
		else
			g.setColor(16776960);
		
		// right-pointing marker
		Xstart = Xend + z;
		
		for(int b = 3; b > 0; --b) {
			g.drawLine(Xstart + ll, Ystart - b, Xstart + ll + 3 - b, Ystart - b);
		}
		g.drawLine(Xstart + ll, Ystart, Xstart + ll + 3, Ystart);
		
		for(int b = 3; b > 0; --b) {
			g.drawLine(Xstart + ll, Ystart + b, Xstart + ll + 3 - b, Ystart + b);
		}
	}
		
	public final void update(int delta){
		if((this.flags & 0x10) == 0)
			return;
		PlayScreen playScreen = (PlayScreen)this.anchor;
		
		// charge oscillates between 0 and 0x1800
		this.charge += AppNFL2006.fixedMul(playScreen.frameDelta, this.chargeRate);
		if(this.charge >= 0x1800){
			this.chargeRate = -0x1400;
			this.charge = 0x1800;
		}else if(this.charge <= 0x0){
			this.chargeRate = 0x1000;
			this.charge = 0x0;
		}
		
        this.chargeFraction = AppNFL2006.fixedPow(this.charge,3);
	}
	
	public final void moveBy(int delta) {
        this.aimAngle += delta;
        // 0x168000 is 360 << 12. The wrap keeps aimAngle within 180 degrees (0xB4000) of the
        // window's centre (minAimAngle + 0x46000) before clamping to the aim window.
        this.aimAngle = (this.aimAngle - this.minAimAngle + 0x6E000) % 0x168000;
        if(this.aimAngle < 0) this.aimAngle += 0x168000;
        this.aimAngle += this.minAimAngle - 0x6E000;
        if(this.aimAngle < this.minAimAngle)
            this.aimAngle = this.minAimAngle;
        if(this.aimAngle > this.maxAimAngle)
            this.aimAngle = this.maxAimAngle;
  
        int angle = AppNFL2006.degToRad(this.aimAngle);
        // The target lies a quarter of the anchor's boundsHeight (in whole units) from the origin
        // along the aim angle. The size becomes the absolute x and y distance to it.
        this.targetX = this.posX + AppNFL2006.cosFixed(angle) * (this.anchor.boundsHeight >> 12 >> 2);
        this.targetY = this.posY + AppNFL2006.sinFixed(angle) * (this.anchor.boundsHeight >> 12 >> 2);

        this.setSize(AppNFL2006.abs(this.targetX - this.posX), 
        		AppNFL2006.abs(this.targetY - this.posY), 0);
    }
	
	
    /**
     * Sets the aim angle and its window, not the object's position, and calls moveBy(0) so the
     * target and size match the new angle.
     */
    public final void setPosition(int pPos){
        this.aimAngle = pPos;
        this.maxAimAngle = pPos + 0x46000;
        this.minAimAngle = pPos - 0x46000;
        this.moveBy(0);
    }
    
    
    private final void drawChargeMeter(Graphics g){
    	int y;
    	AppNFL2006 NFL = AppNFL2006.instance;
    	// Nothing is drawn without a ticker, since the bar sits 10 pixels above the ticker's
    	// height.
    	if(NFL.ticker == null)
    		return;

    	int x = (NFL.width - 50) >> 1;
    	y = NFL.height - (NFL.ticker.sizeY >> 12) - 10;
		
		int x2 = 0;
		int width = 0;
		
		g.setColor(0xFFFFFF);
		g.drawRect(x - 2, y - 2, 50 + 2, 6 + 2);
		g.setColor(11250603);        
		g.drawLine(x - 1, y - 1, x + 50 + 1, y - 1);       
		g.drawLine(x - 1, y - 1, x - 1, y + 6 + 1);        
		g.setColor(0);        
		g.drawLine(x - 1, y + 6 + 1, x + 50 + 1, y + 6 + 1);        
		g.drawLine(x + 50 + 1, y - 1, x + 50 + 1, y + 6 + 1);
		g.setColor(5592405);
		g.fillRect(x, y, 50, 6);
		x++;
    	y++;
    	
    	// The fill is 48 pixels wide at most and 4 high, inside the 1-pixel bevel; for example, a
    	// ratio of 0x800 (half) fills 24 pixels.
    	width = 50 - 2; 
    	int fillRatio = AppNFL2006.fixedDiv(this.chargeFraction, this.maxCharge);
    	x2 += (width * fillRatio) >> 12;
    	g.setColor(this.color);
    	g.fillRect(x, y, x2, 4);
    }
    
	
}
