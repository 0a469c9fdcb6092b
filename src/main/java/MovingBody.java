/**
 * Moves a sprite in three dimensions with 12-bit fixed-point physics (4096 is 1.0), keeps its
 * hitbox and picks its direction frame. Each update adds gravity and ground drag to the
 * acceleration the owner set for that frame, then integrates velocity and position over the play
 * screen's frameDelta. It then clamps the body to the ground and clears the accelerations, so they
 * must be set again before every update. intersects tests hitboxes, sweeping the ball's
 * (extraState 4) box back along its last move. handleEvent turns contact event 101 into ball
 * contacts, tackles or a bounce that exchanges the two bodies' normal velocities.
 */
public class MovingBody extends AnimatedSprite {
	/**
	 * Half-size of the cube hitbox for states other than 3, and the contact distance in bounce; a
	 * value of 0 makes intersects return false.
	 */
	public int radius;
	/**
	 * Movement made in the last update; bounce adds its push to these fields and intersects sweeps
	 * by them. Within update, deltaX and deltaY first hold the acceleration step.
	 */
	public int deltaX;
	public int deltaY;
	public int deltaZ;
	public int velX;
	public int velY;
	public int velZ;
	/**
	 * Per-frame inputs set by the owner; update uses accelX, accelY and forceZ and then zeroes
	 * them.
	 */
	public int accelX;
	public int accelY;
	public int forceZ;
	/**
	 * Scales accelX and accelY each update; 4096 leaves them unchanged.
	 */
	public int friction;
	/**
	 * Axis-aligned box stored as minX, minY, maxX, maxY, minZ, maxZ, rebuilt in every update.
	 */
	public int[] hitboxBounds;
	/**
	 * A pinned body gets no gravity and is not clamped to the ground.
	 */
	public boolean pinned;
	public MovingBody linked;
	public int[] scratch;
    public MovingBody(int objType, int spriteSet, int frameSet) {
         super(objType, spriteSet, frameSet);
         this.scratch = new int[3];
         this.hitboxBounds = new int[6];
         this.radius = 1;
         this.flags |= 8+32+128;
         this.friction = 4096;
    }
    public int getWeight(int perThousand) {
    	return super.getWeight(perThousand);
    }
    public void update(int delta) {
        AppNFL2006 ea = AppNFL2006.instance;
        PlayScreen localScreen = (PlayScreen)this.anchor;
        int tickDelta = localScreen.frameDelta;
        int forceAmp = ea.mSpeedRatioA; int frameDirBase = (this.frameIndex>>3)<<3;
        boolean zeroAccelX = false; boolean zeroAccelY = false;
        if (!pinned) {
        	// Gravity is added to forceZ, which the velZ step below scales by frameDelta.
        	forceZ -= 40140; // gravity
        }
        if (posZ <= 0) {
        	// On the ground, a ball with nonzero mSpeedRatioA slows along its direction of travel
        	// by mSpeedRatioB. Once its squared speed is 409600 (100.0, a speed of 10.0) or less,
        	// it stops at once.
        	if (extraState == 4 && forceAmp != 0) {
        		int dX = velX; int dY = velY;
        		int curSpeed = ea.fixedMul(dX, dX) + ea.fixedMul(dY, dY);
        		int squareDecRate = ea.mSpeedRatioB;
        		if (curSpeed > 409600) {
        			int normalizedFactor = ea.sqrtFixed(curSpeed);
        			if (velX != 0) {
        				int factor = ea.fixedDiv(dX, normalizedFactor);
            			accelX = -ea.fixedMul(factor,  squareDecRate);
        			}
        			if (velY != 0) {
        				int factor = ea.fixedDiv(dY, normalizedFactor);
            			accelY = -ea.fixedMul(factor, squareDecRate);
        			}
        		} else {
        			velX = 0; velY = 0;
        			accelX = 0;
        			accelY = 0;
        		}
        	} else {
        		// Other bodies get a drag of mSpeedRatioA against each axis they are not driven
        		// on. The zeroAccel flags make the velocity stop at zero instead of reversing when
        		// that drag is larger than it.
        		if (accelX == 0) {
        			if (velX > 0) accelX = -forceAmp;
        			if (velX < 0) accelX = forceAmp;
        			zeroAccelX = true;
        		}
        		if (accelY == 0) {
        			if (velY > 0) accelY = -forceAmp;
        			if (velY < 0) accelY = forceAmp;
        			zeroAccelY = true;
        		}
        	}
        }
        if (friction != 4096) {
        	accelX = ea.fixedMul(accelX, friction);
        	accelY = ea.fixedMul(accelY, friction);
        }
        velZ += ea.fixedMul(forceZ, tickDelta);
        deltaX = ea.fixedMul(accelX, tickDelta);
        deltaY = ea.fixedMul(accelY, tickDelta);
			// Example: velX 2048 with deltaX -4096 gives velX 0, not -2048.
			if (zeroAccelX && ea.abs(deltaX) > ea.abs(velX)) {velX = 0;
			} else { velX += deltaX; }
			
			if (zeroAccelY && ea.abs(deltaY) > ea.abs(velY)) {velY = 0;
			} else { velY += deltaY; }
		  
		  deltaX = ea.fixedMul(velX, tickDelta);
		  deltaY = ea.fixedMul(velY, tickDelta);
		  deltaZ = ea.fixedMul(velZ, tickDelta);
        this.posX += deltaX; this.posY += deltaY; 
        this.posZ += deltaZ;
        // deltaZ is reduced by the depth below 0 so it holds the movement actually made.
        if (posZ < 0 && !pinned) { //stand in the dirt 
        	deltaZ -= posZ;
        	posZ = 0;
        }
        accelX = 0; accelY = 0; forceZ = 0;
        
        setPosition(posX, posY, posZ);
        // State 3 takes its x/y box from the sprite bounds and its height from sizeZ; other states
        // use a cube of radius around the position.
        if (this.extraState == 3) {
            hitboxBounds[0] = this.bounds[0];
            hitboxBounds[2] = this.bounds[2];
            hitboxBounds[1] = this.bounds[1];
            hitboxBounds[3] = this.bounds[3];
            hitboxBounds[4] = this.posZ;
            hitboxBounds[5] = this.posZ+this.sizeZ;
        } else {
        	hitboxBounds[0] = this.posX-radius;
        	hitboxBounds[1] = this.posY-radius;
        	hitboxBounds[4] = this.posZ-radius;
        	hitboxBounds[2] = this.posX+radius;
        	hitboxBounds[3] = this.posY+radius;
        	hitboxBounds[5] = this.posZ+radius;
        }
        // With flag 2, the frame follows the velocity. Frames come in groups of eight directions,
        // and the current group is kept, except for a ball, whose group comes from height: one
        // group per 4.0 of posZ, capped at the last group. Example: posZ 20480 gives 5 >> 2 =
        // group 1.
        if ((this.flags&2) != 0) {
			int dir = computeDirection(velX, velY);
			int newFrame = dir+frameDirBase;
			if (extraState == 4) {
				frameDirBase = posZ>>12>>2;
				if (frameDirBase >= this.frameCount>>3) frameDirBase = (this.frameCount>>3)-1;
				newFrame = dir+(frameDirBase<<3);
			}
			if (newFrame != this.frameIndex) {
				// The frame is only changed while flag 128 is set.
				if ((this.flags&128) != 0) this.setFrame(newFrame);
			}
        }
        super.update(delta);
   }
   /**
    * Acts only on events sent to itself that the base handler did not take, and returns true only
    * for a contact between two bodies in states 1-3.
    */
   public boolean handleEvent(GameObject source, int event, Object data, int arg) {
	   boolean handled = false;
	   if (source == this) {
		   if (super.handleEvent(source, event, data, arg)) return true;
		   switch (event) {
		   case 101:
			   PlayScreen sp = (PlayScreen)this.anchor;
			   // Contacts are ignored in play screen state 1048576.
			   if (sp.state == 1048576) break;
			   MovingBody b1 = this;
			   GameObject b2 = (GameObject)data;
			   int b1t = b1.extraState;
			   int b2t = b2.extraState;
			   // A ball contact, with both bodies flagged 32, counts only when no focusPlayer is
			   // set. Another ball reports this one, a state-3 body bounces off it, and any other
			   // body is reported as the contact.
			   if ((b1t == 4) && (b1.flags&32) != 0 && (b2.flags&32) != 0) {
				   if (((PlayScreen)this.anchor).focusPlayer == null) {
						if (b2t == 4) {
	           						((PlayScreen)this.anchor).onBallContact(b1);
						} else if (b2t == 3) {
	           						b1.bounce((MovingBody)b2);
						} else {
	           						((PlayScreen)this.anchor).onBallContact((MovingBody)b2);
						}
				   }
			   } else if ((b2t == 1 || b2t == 2 || b2t == 3) && (b1t == 1 || b1t == 2 || b1t == 3) && (b1.flags&32) != 0 && (b2.flags&32) != 0) {
	           		// If either body is focusPlayer, the other one is tackled; otherwise the two
	           		// bounce.
	           		if (((PlayScreen)this.anchor).focusPlayer == b2) {
	           			((PlayScreen)this.anchor).onTackle(b1);
	           			} else {
	           				if (((PlayScreen)this.anchor).focusPlayer == b1) {
	           					((PlayScreen)this.anchor).onTackle((MovingBody)b2);
	           				} else b1.bounce((MovingBody)b2);
	           			}
	           			handled = true;
	           	  }
		   break;
		   default:
		   break;
		   }
	   }
	   return handled;
   }
   /**
    * Returns false when this body's radius is 0 or screen flag 64 is set. Without a ball, only
    * states 1-3 can be hit, by plain box overlap; with a ball, the ball's box is swept.
    */
   public final boolean intersects(GameObject objRef) {
	   PlayScreen sp = (PlayScreen)this.anchor;
	   MovingBody b1 = (MovingBody)objRef;
	   MovingBody b2 = null;
	   
	   int otherState = b1.extraState;
		int ownState = this.extraState;
		if (radius == 0 || (sp.flags&64) != 0) return false;
		if (otherState != 4 && ownState != 4) {
			if (otherState != 1 && otherState != 2 && otherState != 3) return false;
			return GameObject.overlaps3D(hitboxBounds, b1.hitboxBounds);
		}

			int step;
			// The squared length of objRef's last move, compared with the screen's distance
			// thresholds, gives step 1, 2 or 3, which splits the move into 2, 4 or 8 parts.
			int moveSq = AppNFL2006.fixedPow(b1.deltaX, 2)+AppNFL2006.fixedPow(b1.deltaY, 2)+AppNFL2006.fixedPow(b1.deltaZ, 2);
			if (moveSq < sp.distanceNear) {
				step = 1;
			} else if (moveSq < sp.distanceMid) {
				step = 2;
			} else if (moveSq < sp.distanceFar) {
				step = 3;
			} else step = 3;
			// b1 is the ball, whose box is swept back along its last move against b2
			if (otherState == 4) {
				b2 = this;
			} else {
				b2 = b1;
				b1 = this;
			}
			// Example: deltaX 96 at step 3 gives dx 12. The box is tested in place and then moved
			// back by 12 eight times, to the start of the move, then once more by the low three
			// bits of each delta if any are set.
			int dx = b1.deltaX >> step;
			int dy = b1.deltaY >> step;
			int dz = b1.deltaZ >> step;
	        // statBuffer is scratch space owned by the screen, so its contents are only meaningful
	        // during this call.
	        int[] box = sp.statBuffer;
	        
	        // A ball whose shifted move is zero on every axis falls through to a plain overlap
	        // test.
	        if (dx != 0 || dy != 0 || dz != 0) {
	            box[0] = b1.hitboxBounds[0];
	            box[1] = b1.hitboxBounds[1];
	            box[2] = b1.hitboxBounds[2];
	            box[3] = b1.hitboxBounds[3];
	            box[4] = b1.hitboxBounds[4];
	            box[5] = b1.hitboxBounds[5];
	            int origSteps = 1<<step;
	            if (GameObject.overlaps3D(box, b2.hitboxBounds)) return true;
	            while (origSteps > 0) {
	                box[0]-=dx;
	                box[2]-=dx;
	                box[1]-=dy;
	                box[3]-=dy;
	                box[4]-=dz;
	                box[5]-=dz;
		               if (GameObject.overlaps3D(box, b2.hitboxBounds)) return true;
		               origSteps--;
	            }
	    		
		    		dx = b1.deltaX & 7;
		    		dy = b1.deltaY & 7;
		    		dz = b1.deltaZ & 7;
		    		if ((dx) != 0 || (dy) != 0 || (dz)!= 0) {
			    			box[0]-= dx;
			               box[2]-= dx;
			               box[1]-= dy;
			               box[3]-= dy;
			               box[4]-= dz;
			               box[5]-= dz;
	
						if (GameObject.overlaps3D(box, b2.hitboxBounds)) return true;
			    	} 
	            
	            return false;
	        }
	   return GameObject.overlaps3D(hitboxBounds, ((MovingBody)objRef).hitboxBounds);
	   }

	   /**
	    * Separates two overlapping bodies and exchanges their velocity components along the line
	    * between their centres. A body with flag 256 is neither pushed nor given a new velocity.
	    */
	   public void bounce(MovingBody b) {
		   AppNFL2006 ea = AppNFL2006.instance;
	    int dx = posX-b.posX; int dy = posY-b.posY; int dz = posZ-b.posZ;
	    
	    int jc = (radius+b.radius);
	    jc = ea.fixedMul(jc, jc);
	    int hi = ea.fixedMul(dx, dx)+ea.fixedMul(dy, dy)+ea.fixedMul(dz, dz);
	    // The squared distance is checked first. Equal centres (distance 0) are skipped too, since
	    // the normal would need a division by it.
	    if (hi >= jc) return;
	    int distance = ea.sqrtFixed(hi);
	    if (distance == 0 || distance >= (radius+b.radius)) return;
	    int a1x = velX;
	    int a1y = velY;
	    int a1z = velZ;
	    
	    int a2x = b.velX;
	    int a2y = b.velY;
	    int a2z = b.velZ;
	    
	    int nx = ea.fixedDiv(dx, distance); // normalized vector
	    int ny = ea.fixedDiv(dy, distance);
	    int nz = ea.fixedDiv(dz,distance);
	    int perpX = -ny; // perpendicular
	    int perpY = nx;
	    int perpZ = nz;

	    // Calculate components of velocity
	    int a1n = ea.fixedMul(a1x, nx) + ea.fixedMul(a1y, ny)+ ea.fixedMul(a1z, nz);
	    int a2n = ea.fixedMul(a2x, nx) + ea.fixedMul(a2y, ny)+ ea.fixedMul(a2z, nz);
	    int a1p = ea.fixedMul(a1x, perpX) + ea.fixedMul(a1y, perpY)+ ea.fixedMul(a1z, perpZ);
	    int a2p = ea.fixedMul(a2x, perpX) + ea.fixedMul(a2y, perpY)+ ea.fixedMul(a2z, perpZ);

	    // push the faster body out of the overlap
	    int moveAmount = (radius+b.radius)-distance+0x00001000;
	    // Only the faster body, by squared speed, is pushed: along n for this body, against n for
	    // b. If that body has flag 256, neither body moves.
	    if (ea.fixedMul(a1x, a1x)+ea.fixedMul(a1y, a1y)+ea.fixedMul(a1z, a1z)
	    		> ea.fixedMul(a2x, a2x)+ea.fixedMul(a2y, a2y)+ea.fixedMul(a2z, a2z)) {
	    	if ((flags & 256) == 0) {
	    		posX += ea.fixedMul(nx, moveAmount);
	    		posY += ea.fixedMul(ny, moveAmount);
	    		posZ += ea.fixedMul(nz, moveAmount);
	    		deltaX += ea.fixedMul(nx, moveAmount);
	    		deltaY += ea.fixedMul(ny, moveAmount);
	    		deltaZ += ea.fixedMul(nz, moveAmount);
	    	}
	    } else if ((b.flags & 256) == 0) {
	    	b.posX -= ea.fixedMul(nx, moveAmount);
	    	b.posY -= ea.fixedMul(ny, moveAmount);
	    	b.posZ -= ea.fixedMul(nz, moveAmount);
	    	b.deltaX -= ea.fixedMul(nx, moveAmount);
	    	b.deltaY -= ea.fixedMul(ny, moveAmount);
	    	b.deltaZ -= ea.fixedMul(nz, moveAmount);
	    }
   
	    // Swap the components along the vector normal
	    if ((flags & 256) == 0) {
	    	// Each body's velocity becomes the other's normal component plus its own perpendicular
	    	// component.
	    	velX = ea.fixedMul(a2n, nx) + ea.fixedMul(a1p, perpX);
	    	velY = ea.fixedMul(a2n, ny) + ea.fixedMul(a1p, perpY);
	    	velZ = ea.fixedMul(a2n, nz) + ea.fixedMul(a1p, perpZ);
	    }
	    if ((b.flags & 256) == 0) {
	    b.velX = ea.fixedMul(a1n, nx)+ ea.fixedMul(a2p, perpX);
	    b.velY = ea.fixedMul(a1n, ny)+ ea.fixedMul(a2p, perpY);
	    b.velZ = ea.fixedMul(a1n, nz)+ ea.fixedMul(a2p, perpZ);
	    }
	   }
   /**
    * Maps a velocity to one of eight directions: 0 for negative y, 2 for positive x, 4 for
    * positive y, 6 for negative x, and odd values for diagonals. A component smaller than 4096
    * (1.0) counts as zero; if both are, the current frame's direction is kept. Example: x 8192 and
    * y -2048 give 2, while x 5000 and y -5000 give 1.
    */
   public final int computeDirection(int x, int y) {
	    int d = this.frameIndex&7;
	    int ix = x < 0 ? -x : x;
	    int iy = y < 0 ? -y : y;
	    if (ix >= 4096 || iy >= 4096) {
	    	if (ix < 4096) {
	    		if (y < 0)  {
	    			d = 0;
	    		} else if (y > 0) {
	    			d = 4;
	    		}
	    	} else if (iy < 4096) {
	    		if (x < 0) {
	    			d = 6;
	    		} else if (x > 0) {
	    			d = 2;
	    		}
	    	} else {
	    	if ((x > 0) && (y < 0)) d = 1;
	    	else if ((x > 0) && (y > 0)) d = 3;
	    	else if ((x < 0) && (y > 0)) d = 5;
	    	else if ((x < 0) && (y < 0)) d = 7;
	    	}
	    }
	     return d;
}
}
