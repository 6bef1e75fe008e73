/*
 * Runs one round of a cannon mini-game: the aim sweeps back and forth, holding key 16 charges
 * power, and letting go fires one projectile at targets in a landing zone, with a wall block as an
 * obstacle. initGame reads frame boxes from the shared TileLayer.bounds to derive the wall, zone,
 * target and gauge geometry and the aim limits, then places the targets. update drives an aim,
 * charge and flight state machine and moves the shot pixel by pixel against the zone and the wall;
 * paint draws from the same fields. A new shot can start only after every projectile slot is free,
 * and targets are respawned at that point. Hits and escapes feed calculateScore once the engine
 * reports game over.
 */
import javax.microedition.lcdui.Graphics;

public final class CannonGame extends GameEngine 
{

	//cannon
	private int cannonX = 187, cannonY = 100;
	/**
	 * Barrel length in pixels; half of it (30) is the distance from the pivot to where a shot
	 * spawns, and it also scales the cos/sin terms whose ratio sets the launch x speed.
	 */
	private int aimLength = 60;
	/**
	 * Sweep limits, set in initGame from the angles to the zone's top corners plus a margin of 5;
	 * update bounces angle off them.
	 */
	private int minAngle, maxAngle;	
	/**
	 * The sign gives the sweep direction and is flipped at each limit.
	 */
	private int angleStep;	
	private int angle;

	//游戏分状态，如瞄准、发射等，此处定义为：
	//0：瞄准阶段，还未开始
	//1：装填阶段，确定能量
	//2：发射状态
	private int state = 0;
	private int maxPower = 30, minPower = 10;		//装填的最小能量和最大能量		
	private int power = 30;					        //装填的能量，当前的能量
	/**
	 * Power added on each update while key 16 stays held, capped at maxPower.
	 */
	private int powerStep = 2;

	//途中的高楼，用作障碍物
	private int floorY;  
	/**
	 * Right edge of the wall block, which starts at x 0; floorY is its top.
	 */
	private int wallX;
	private int wallHeight;  

	/**
	 * Landing zone rectangle; floorLimit (168 minus zoneHeight) is its top, and the aim preview
	 * also stops there.
	 */
	private int zoneLeft, zoneSpan, floorLimit, zoneHeight;
	
	//射击实体，此处为炸弹
	private final int[][] projectiles = new int[1][16];  
	private TileLayer trailSprite;
	/**
	 * Earlier positions as x,y pairs: 100 ints hold 50 pairs.
	 */
	private int[] trailPoints; 
	private int trailCount = 0;
	private boolean trailChanged;
	private int projectileRadius;
	private int frameCounter;

	//提供能量的箭头与能量条
	private int gaugeX, gaugeY, gaugeLength, gaugeWidth = 8;  
	/**
	 * End colours of the power gauge gradient; only the blue and green spreads differ.
	 */
	private int startRed = 33, startGreen = 255, startBlue = 33, endRed = 33,  endGreen = 33, endBlue = 255;

	//游戏目标与计分
	private int targetCount;
	private int targetWidth, targetHeight;
	/**
	 * Scene frames for the wall and the zone, chosen per level.
	 */
	private int wallFrame, zoneFrame;  
	private int escapedCount;    
	private int hitCount;      
	private int expectedHits;

	private int particleCountdown;   
	private int particleInterval = 10;

	//图片集合
	private TileLayer sceneSprite;
	private TileLayer arrowSprite;
	private TileLayer cannonSprite;
	private TileLayer aimSprite;
	private TileLayer gaugeSprite;
	private TileLayer[] projectileSprites = new TileLayer[1];

	/**
	 * Four ints per target: centre x, top y, alive flag, and the handle from effects.spawnSweep.
	 */
	private int[][] targets;  
	private EffectPool effects;  




	
	public final boolean initGame() 
	{
		GameEngine.setGameId(12);   //Game time
		this.escapedCount = 0;
		this.hitCount = 0;

		//根据关卡设置目标位置							
		switch (GameEngine.getLevel()) 
		{
			// Levels 1 and 2 have two targets and a sweep step of 1; levels 3 to 5 have one
			// target, other scene frames and a step of 2. expectedHits rises from 1 to 3 and
			// drives the score penalty.
			case 1:
				targetCount = 2;  //目标数量
				this.wallFrame = 1;
				this.zoneFrame = 5;
				this.angleStep = -1;   //角度的移动速度
				this.expectedHits = 1;
				break;
			case 2:
				targetCount = 2;
				this.wallFrame = 1;
				this.zoneFrame = 5;
				this.angleStep = -1;   //角度的移动速度
				angle = minAngle;  //最小角度
				this.expectedHits = 2;
				break;
			case 3:
				targetCount = 1;
				this.wallFrame = 2;
				this.zoneFrame = 6;
				this.angleStep = -2;   //角度的移动速度
				angle = minAngle;  //最小角度
				this.expectedHits = 2;
				break;
			case 4:
				targetCount = 1;
				this.wallFrame = 2;
				this.zoneFrame = 6;
				this.angleStep = -2;   //角度的移动速度
				angle = minAngle;  //最小角度
				this.expectedHits = 3;
				break;
			case 5:
				targetCount = 1;
				this.wallFrame = 3;
				this.zoneFrame = 7;
				this.angleStep = -2;   //角度的移动速度
				angle = minAngle;  //最小角度
				this.expectedHits = 3;
				break;
		}
		
		targets = new int[targetCount][4];

		//初始化对象
		sceneSprite = new TileLayer();
		// Each setIndex plus resetBounds loads that frame's box into the static TileLayer.bounds
		// (read here as left, top, right, bottom), so every read must come before the next
		// resetBounds.
		sceneSprite.setLayerVariant(53, 0);
		sceneSprite.setIndex(wallFrame, 0, false);
		sceneSprite.resetBounds();
		wallHeight = TileLayer.bounds[3] - TileLayer.bounds[1] + 1;
		wallX = TileLayer.bounds[2];
		// The wall stands on the 168-pixel ground line, so its top is the ground minus its height.
		floorY = 168 - wallHeight;
		sceneSprite.setIndex(zoneFrame, 0, false);
		sceneSprite.resetBounds();

		//发射位置相对应的角度
		int tx1 = TileLayer.bounds[0], ty1 = TileLayer.bounds[1], tx2 = TileLayer.bounds[2], ty2 = TileLayer.bounds[1];
		int dist1 = GameUtil.sqrt((cannonX - tx1) * (cannonX - tx1) + (cannonY - ty1) * (cannonY - ty1));
		int dist2 = GameUtil.sqrt((cannonX - tx2) * (cannonX - tx2) + (cannonY - ty2) * (cannonY - ty2));
		// Shifting dx left by 10 before dividing by the distance gives the cosine in the 10-bit
		// fixed point that the >>10 steps elsewhere undo; arcCos turns it back into an angle.
		minAngle = GameUtil.arcCos((tx1 - cannonX << 10) / dist1) - 5;
		maxAngle = GameUtil.arcCos((tx2 - cannonX << 10) / dist2) + 5;
		// minAngle holds its real value only from here on, so this sets the starting aim for every
		// level.
		angle = minAngle;
		zoneSpan = (TileLayer.bounds[2] - TileLayer.bounds[0]);
		zoneHeight = (TileLayer.bounds[3] - TileLayer.bounds[1] + 1);
		zoneLeft = TileLayer.bounds[0];
		floorLimit = 168 - zoneHeight;
		sceneSprite.setIndex(8, 0, false);
		sceneSprite.resetBounds();
		// Frame 8 is the target sprite.
		targetHeight = TileLayer.bounds[3] - TileLayer.bounds[1] - 2;
		targetWidth = TileLayer.bounds[2] - TileLayer.bounds[0] + 1;

		arrowSprite = new TileLayer();
		arrowSprite.setTranslation(0, 0);
		arrowSprite.setLayerVariant(53, 0);
		arrowSprite.setIndex(4, 0, true);
		cannonSprite = new TileLayer();
		cannonSprite.setLayerVariant(53, 0);
		cannonSprite.setIndex(12, 0, false);
		aimSprite = new TileLayer();
		aimSprite.setLayerVariant(53, 0);
		aimSprite.setIndex(14, 0, false);
		for (int i = 0; i < projectileSprites.length; i++) 
		{
			projectileSprites[i] = new TileLayer();
			projectileSprites[i].setLayerVariant(53, 0);
		}
		projectileSprites[0].setIndex(9, 0, true);
		projectileSprites[0].resetBounds();
		// The frame top lies above the anchor and is negative; a top of -20 would give 20/2 - 3 =
		// 7.
		projectileRadius = -TileLayer.bounds[1] / 2 - 3;
		gaugeSprite = new TileLayer();
		gaugeSprite.setLayerVariant(53, 0);
		gaugeSprite.setIndex(13, 0, false);
		gaugeSprite.resetBounds();
		// The gauge frame height less 8 is the power range: maxPower is the full length and
		// minPower a third of it, so a quick tap still fires at a third of full power.
		gaugeLength = TileLayer.bounds[3] - TileLayer.bounds[1] - 8;
		maxPower = gaugeLength;           //最大能量
		minPower = gaugeLength / 3;       //初始最小能量
		gaugeX = cannonX - 50;
		gaugeY = cannonY + gaugeLength / 3;      //箭头的初始位置
		gaugeLength <<= 10;
		trailSprite = new TileLayer();
		trailSprite.setLayerVariant(53, 0);
		trailSprite.setIndex(26, 0, false);

		GameUtil.resetEffects();
		GameUtil.initAnimations(5);
		GameUtil.initPopups(5);
		GameUtil.initParticles(53, 0, 168 - wallHeight);
		particleCountdown = particleInterval;
		effects = new EffectPool(53, 0, 23, 4, 3);

		// Targets need the zone geometry and the effect pool set up above, so they are placed
		// last.
		spawnTargets();
		trailPoints = new int[100];
		return false;
	}


	public final void paint(Graphics canvas) 
	{
		frameCounter++;

		//绘制背景
		sceneSprite.setIndex(0, 0, false);
		// One scene layer serves as background, wall, zone and each target by changing frame and
		// position before every paint.
		sceneSprite.setTranslation(0, 0);
		sceneSprite.paint(canvas);
		sceneSprite.setIndex(wallFrame, 0, false);
		sceneSprite.setTranslation(0, 0);
		sceneSprite.paint(canvas);
		sceneSprite.setIndex(zoneFrame, 0, false);
		sceneSprite.setTranslation(0, 0);
		sceneSprite.paint(canvas);

		sceneSprite.setIndex(8, 0, false);
		for (int i = 0; i < targets.length; i++) 
		{
			if (targets[i][2] != 0) 
			{
				sceneSprite.setTranslation(targets[i][0], targets[i][1]);
				sceneSprite.paint(canvas);
			}
		}
		arrowSprite.paint(canvas);

		//渲染游戏
		if ( !GameEngine.hasResult() ) 
		{

			//发射口与箭头
			cannonSprite.setTranslation(cannonX, cannonY);
			aimSprite.setTranslation(cannonX, cannonY);
			// Frame 15 is the firing animation started in update; while it plays the aim overlay
			// is hidden.
			if (cannonSprite.index == 15) 
			{
				cannonSprite.paint(canvas);
			} 
			else 
			{
				cannonSprite.paint(canvas);
				aimSprite.paint(canvas);
			}

			//瞄准时的运动轨迹
			if (state != 2) 
			{
				//瞄准状态下，绘制轨迹
				int stepLength = (GameUtil.aimRange << 1) / 60;
				// stepLength splits twice aimRange into 60 parts and each point uses length/2, so
				// point i lies (i+1)*aimRange/60 pixels along the aim and the preview reaches
				// about aimRange.
				int prevX = cannonX, prevY = cannonY, length = stepLength, currentX = 0, currentY = 0;
				for (int i = 0; i < 60; i++) 
				{
					canvas.setColor(16711680);
					currentX = cannonX + (GameUtil.cos(angle) * length / 2 >> 10);
					currentY = cannonY + (GameUtil.sin(angle) * length / 2 >> 10);
					// Only even steps draw, giving dashes; each dash is three parallel lines for a
					// width of 3 pixels.
					if (i % 2 == 0) 
					{
						// A dash starting below the zone top ends the preview, and one that
						// crosses it is clipped there and drawn as the last.
						if (prevY > floorLimit) 
						{
							break;
						}
						if (currentY > floorLimit) 
						{
							currentY = floorLimit;
						}
						canvas.drawLine(prevX - 1, prevY, currentX - 1, currentY);
						canvas.drawLine(prevX, prevY, currentX, currentY);
						canvas.drawLine(prevX + 1, prevY, currentX + 1, currentY);
						if (currentY == floorLimit) 
						{
							break;
						}
					}
					prevX = currentX;
					prevY = currentY;
					length += stepLength;
				}

				//装填过程中，绘制能量指标
				if (state == 1) 
				{
					// rgbDelta is 0 + 222 + 222 = 444, spread over as many rows as the current
					// power.
					int gaugeHeight = power, rgbDelta = Math.abs(startRed - endRed) + Math.abs(startGreen - endGreen) + Math.abs(startBlue - endBlue), perPixelDelta;
					if (gaugeHeight != 0) 
					{
						perPixelDelta = rgbDelta / gaugeHeight;
					} 
					else 
					{
						perPixelDelta = 0;
					}
					for (int i = 0; i < gaugeHeight; i++) 
					{
						int red = startRed, green = startGreen, blue = startBlue;
						int diff = 0;
						// Blue rises first and any excess over 255 comes out of green; with power
						// 30, perPixelDelta is 444/30 = 14, so row 20 has blue 313, clipped to
						// 255, and green 255 - 58 = 197.
						blue += perPixelDelta * i;
						if (blue > 255) 
						{
							diff = blue - 255;
							blue = 255;
						}
						if (diff > 0) 
						{
							green -= diff;
						}
						canvas.setColor(red, green, blue);
						canvas.fillRect(gaugeX - gaugeWidth / 2, gaugeY - i, gaugeWidth, 1);
					}
					gaugeSprite.setTranslation(gaugeX, gaugeY);
					gaugeSprite.paint(canvas);
				} 

			}
		}

		//绘制炸弹
		for (int i = 0; i < projectiles.length; i++) 
		{
			// States 1 and 2 draw the same; y is shifted down by the radius.
			if (projectiles[i][0] == 1) 
			{
				projectileSprites[i].setTranslation(projectiles[i][1], projectiles[i][2] + projectiles[i][5]);
				projectileSprites[i].paint(canvas);
			} 
			else if (projectiles[i][0] == 2) 
			{
				projectileSprites[i].setTranslation(projectiles[i][1], projectiles[i][2] + projectiles[i][5]);
				projectileSprites[i].paint(canvas);
			} 
		}

		if (trailCount > 0) 
		{
			for (int i = 0; i < trailCount; i++) 
			{
				canvas.setColor(0);
				// Pairs with x of 10 or less are skipped, which covers the zeroed entries after a
				// reset.
				if (trailPoints[i << 1] > 10) 
				{
					trailSprite.setTranslation(trailPoints[i << 1], trailPoints[(i << 1) + 1]);
					trailSprite.paint(canvas);
				}
			}
		}
		effects.draw(canvas);
		
		GameUtil.drawAnimations(canvas);
		GameUtil.drawPopups(canvas);
		GameUtil.drawParticles(canvas);
		GameEngine.drawOverlay(canvas);
	}

	/**
	 * Returns 101 to stay in this game; any other value comes from GameEngine.nextState.
	 */
	public final int update(int deltaTime) 
	{
		//GameEngine:倒计时 & 更新箭头
		GameEngine.tick(deltaTime);
		arrowSprite.update(deltaTime);

		//GameUtil:更新屏幕效果
		if ( GameEngine.isRunning() ) 
		{
			GameUtil.updateAnimations(deltaTime);
			effects.updateParticles(deltaTime);
		} 
		else 
		{
			// While the engine is not running, nothing else moves.
			return GameEngine.STAY;
		}

		//更新炮台
		cannonSprite.update(deltaTime);

		//更新炸弹
		for (int i = 0; i < projectileSprites.length; i++) 
		{
			projectileSprites[i].update(deltaTime);
		}
		for (int i = 0; i < projectiles.length; i++) 
		{
			int xVel = projectiles[i][7], yVel = projectiles[i][8];
			boolean xCollision = true, yCollision = true;
			if (projectiles[i][0] != 0) 
			{          
				//该炸弹已经发射
				if (projectileSprites[i].index == 10) 
				{                               //该炸弹碰撞发生后的反弹动画
					// The bounce frame 10 holds the shot in place until it ends; then it returns
					// to state 1 and frame 9.
					if (!projectileSprites[i].isAnimationDone()) 
					{
                        continue;
					}
					projectiles[i][0] = 1;
					projectileSprites[i].setIndex(9, 0, false);
				} 
				else if (projectileSprites[i].index == 11 && projectileSprites[i].isAnimationDone()) 
				{
					projectileSprites[i].setIndex(9, 0, false);
				}
				
				// limit is the larger speed, and the loop takes one-pixel sub-steps so a fast shot
				// is tested at every pixel; each axis stops growing once f passes its own speed.
				int limit = xVel, absX = Math.abs(xVel), absY = Math.abs(yVel);
				if (absX > absY) 
				{
					limit = absX;
				} 
				else 
				{
					limit = absY;
				}
				limit = Math.abs(limit);

				int maskX = projectiles[i][7] <= 0 ? -1 : 1;
				int maskY = projectiles[i][8] <= 0 ? -1 : 1;
				int movedX = 0;
				int movedY = 0;
				for (int f = 0; f <= limit; f++) 
				{
					if (f <= absX) 
					{
						// After a side contact clears xCollision, movedX stays 0 for the remaining
						// sub-steps.
						movedX = xCollision ? movedX + maskX : 0;
					}
					if (f <= absY) 
					{
						movedY += maskY;
					}
					int targetHit;

					/*
					 *      碰撞检测(障碍物)
					 */
					int collisionType = GameUtil.clipSide(projectiles[i][1] + movedX, projectiles[i][2] + movedY, projectiles[i][5], zoneLeft, floorLimit, zoneSpan, zoneHeight);
					if (collisionType == 3) 
					{                      
						//击中地面，产生弹力
						projectiles[i][0] = 2;
						projectiles[i][8] = -projectiles[i][8];
						projectiles[i][10] = 2;
						int detectX = projectiles[i][1] + movedX;
						int radius = projectiles[i][5];
						int j = 0;
						while (true) 
						{
							if (j >= targets.length) 
							{
								targetHit = 0;
								break;
							}
							// A target counts as hit when its centre x is within one radius of the
							// contact x; only the first live match is taken.
							if (targets[j][2] != 0 && Math.abs(targets[j][0] - detectX) <= radius) 
							{
								targets[j][2] = 0;
								effects.releaseParticle(targets[j][3]);
								targetHit = 1;
								break;
							}
							j++;
						}
						
						if (targetHit != 0) 
						{
							projectiles[i][15] = 1;
							// The arc effect's handle goes in slot 11 so it can follow the shot
							// and be released when the slot frees.
							projectiles[i][11] = effects.spawnArc(projectiles[i][1], projectiles[i][2], 2, 0, projectiles[i][5] * 3, 10, 20, false);
						}
						// A slow landing keeps the normal frame at half the rebound: yVel 6
						// reverses to -6, then -3. Landing at 8 or faster keeps the full rebound
						// and plays frame 10.
						if (projectiles[i][8] > -8) 
						{
							projectiles[i][8] = projectiles[i][8] / 2;
							break;
						}
						projectileSprites[i].setIndex(10, 0, false);
						break;
					}
					
					if ((collisionType = GameUtil.clipSide(projectiles[i][1] + movedX, projectiles[i][2] + movedY, projectiles[i][5], 0, floorY, wallX, wallHeight)) == 3) 
					{
						// Slot 12 starts at 1, so the first wall-top contact parks the shot and
						// the second one ends it.
						if (projectiles[i][12] == 0) 
						{    
							//已落地过一次
							if (projectiles[i][15] == 0) 
							{
								//该炸弹未引起伤害(无目标被击中)，产生爆炸效果
								GameUtil.playAnimation(projectiles[i][1], projectiles[i][2], 53, 0, 21);
							} 
							else 
							{
								GameUtil.showPopup(projectiles[i][1], projectiles[i][2], 0, -12, 2);
								hitCount++;
								GameUtil.playAnimation(projectiles[i][1], projectiles[i][2], 53, 0, 22);
							}
							projectiles[i][0] = 0;
						} 
						else 
						{
							// Parks the shot just above the wall top with no sideways motion;
							// clearing yCollision stops this update's movedY from undoing that.
							projectiles[i][2] = floorY - 2 - projectiles[i][5];
							projectiles[i][7] = 0;
							projectiles[i][9] = 0;
							projectiles[i][12] = 0;
							yCollision = false;
							break;
						}
						break;
					}
					
					if (collisionType != 0) 
					{
						// A side contact below the wall top pushes the shot just right of the wall
						// edge, plays frame 11 once per shot and freezes x for the rest of this
						// update.
						if (collisionType == 2 && projectiles[i][2] > floorY) 
						{
							projectiles[i][1] = 0 + wallX + projectiles[i][5] + 1;
							if (projectiles[i][13] != 0) 
							{
								projectileSprites[i].setIndex(11, 0, false);
								projectiles[i][13] = 0;
							}
							xCollision = false;
						}
						projectiles[i][7] = 0;
					}
				}

				//击中目标的炸弹，更新效果位置
				if (projectiles[i][15] == 1) 
				{
					effects.setParticle(projectiles[i][11], projectiles[i][1], projectiles[i][2]);
				}
				//该炸弹已经消失
				if (projectiles[i][0] == 0) 
				{
					effects.releaseParticle(projectiles[i][11]);
				}
				trailChanged = false;
				// The trail records the position from before this update's move, and only in state
				// 1.
				if (xCollision) 
				{
					if (projectiles[i][0] == 1) 
					{
						trailPoints[trailCount << 1] = projectiles[i][1];
						trailChanged = true;
					}
					projectiles[i][1] += movedX;
				}
				if (yCollision) 
				{
					if (projectiles[i][0] == 1) 
					{
						trailPoints[(trailCount << 1) + 1] = projectiles[i][2];
						trailChanged = true;
					}
					projectiles[i][2] += movedY;
				}
				if (trailChanged) 
				{
					// trailCount stops at 49, so once full the last pair keeps being overwritten.
					trailCount = trailCount + 1 < trailPoints.length >> 1 ? trailCount + 1 : trailCount;
				}
			}
			// Speeds are capped at ±20 only in the direction of the acceleration; a launch
			// rewrites slots 7 to 10, so values left in a free slot do not carry over.
			projectiles[i][7] += projectiles[i][9];
			projectiles[i][8] += projectiles[i][10];
			if (projectiles[i][9] > 0 && projectiles[i][7] > 20) 
			{
				projectiles[i][7] = 20;
			}
			if (projectiles[i][9] < 0 && projectiles[i][7] < -20) 
			{
				projectiles[i][7] = -20;
			}
			if (projectiles[i][10] > 0 && projectiles[i][8] > 20) 
			{
				projectiles[i][8] = 20;
			}
			if (projectiles[i][10] < 0 && projectiles[i][8] < -20) 
			{
				projectiles[i][8] = -20;
			}
			
			if (projectiles[i][0] == 0) 
			{
			} 
			else if (projectiles[i][1] < 0 || projectiles[i][2] < 0 || projectiles[i][1] > GameUtil.screenWidth || projectiles[i][2] > 168) 
			{
				// Passing the screen sides, the top or the 168 ground line counts as an escape;
				// the popup is offset 12 pixels back inward from the edge crossed.
				projectiles[i][0] = 0;
				escapedCount++;
				if (projectiles[i][1] < 0) 
				{
					GameUtil.showPopup(projectiles[i][1], projectiles[i][2], 12, 0, 0);
				}
				if (projectiles[i][2] < 0) 
				{
					GameUtil.showPopup(projectiles[i][1], projectiles[i][2], 0, 12, 0);
				}
				if (projectiles[i][1] > GameUtil.screenWidth) 
				{
					GameUtil.showPopup(projectiles[i][1], projectiles[i][2], -12, 0, 0);
				}
				if (projectiles[i][2] > 168) 
				{
					GameUtil.showPopup(projectiles[i][1], projectiles[i][2], 0, -12, 0);
				}
			}
		}
		GameUtil.updatePopups();
		GameUtil.updateParticles();

		//定时生成粒子效果
		if (--particleCountdown < 0) 
		{
			// Runs when the countdown drops below zero, so once every 11 updates, spawning a
			// random few particles over the wall block.
			int particleCount = GameUtil.random(0, 3);
			for (int i = 0; i < particleCount; i++) 
			{
				GameUtil.spawnParticle(0 + GameUtil.random(0, 0 + wallX), floorY - GameUtil.random(0, 20), 90, -3, GameUtil.random(0, 2) == 1 ? 2 : -2, 17);
			}
			particleCountdown = particleInterval;
		}

		/*
		 *		游戏结束处理
		 */
		if ( GameEngine.isGameOver() ) 
		{
			// The result is computed only once, on the first update after game over.
			if ( !GameEngine.hasResult() ) {
				GameEngine.setResult(GameEngine.rankForScore(calculateScore()));
			}


			// Leaving needs a ready result with key 16 held, or a skip request.
			if ((GameEngine.isResultReady() && GameUtil.isKeyHeld(16)) || GameEngine.isSkipRequested()) 
			{
				return GameEngine.nextState( GameEngine.finish(true) );
			}
			return GameEngine.STAY;
		}
		// Returns the cannon to its idle frame once the firing animation ends.
		if (cannonSprite.index == 15 && cannonSprite.isAnimationDone()) 
		{
			cannonSprite.setIndex(12, 0, true);
		}

		/*
		 *     炮台状态：0->瞄准，角度移动；1->等待发射(装填过程)；2->等待炮弹消失
		 */
		switch (state) 
		{
			case 0:
				// An angle past the limit in the current direction snaps back to that limit and
				// reverses the step before the next move.
				if (angleStep < 0 && angle < maxAngle) 
				{
					angle = maxAngle;
					angleStep = -angleStep;
				} 
				else if (angleStep > 0 && angle > minAngle) 
				{
					angle = minAngle;
					angleStep = -angleStep;
				}
				angle += angleStep;
				// Holding key 16 starts charging from 0; case 1 fires when the key is released.
				if (GameUtil.isKeyHeld(16)) 
				{   //判断是否扣动扳机
					state = 1;
					power = 0;
				} 
				break;
			case 1:
				if (!GameUtil.isKeyHeld(16)) 
				{  //扳机是否弹起，扳机弹起后发射
					// The spawn point is the barrel tip, aimLength/2 = 30 pixels along the aim.
					int cannonEndX = cannonX + (GameUtil.cos(angle) * aimLength / 2 >> 10);
					int cannonEndY = cannonY + (GameUtil.sin(angle) * aimLength / 2 >> 10);
					if (power < minPower) 
					{
						power = minPower;
					}
					if (power > maxPower) 
					{
						power = maxPower;
					}
					int xVel = power / 2;
					// vx/vy follows cos/sin of the aim; with power 30, a cos term of -15 and a sin
					// term of 26, xVel = -15 * 15 / 26 = -8 and yVel = 15.
					xVel = (GameUtil.cos(angle) * aimLength / 2 >> 10) * xVel / (GameUtil.sin(angle) * aimLength / 2 >> 10);
					int yVel = power / 2;
					int angVel = GameUtil.random(0, 33554432);
					// The first free slot gets the shot; since state 2 waits for every slot to
					// clear, only one shot flies at a time.
					for (int i = 0; i < projectiles.length; i++) 
					{
						if (projectiles[i][0] != 0) 
						{   
							//该炮弹已在使用中
							continue;
						}
						projectiles[i][0] = 1;
						projectiles[i][1] = cannonEndX;
						projectiles[i][2] = cannonEndY;
						projectiles[i][6] = angVel;
						projectiles[i][7] = xVel;
						projectiles[i][8] = yVel;
						projectiles[i][9] = 0;
						projectiles[i][10] = 0;
						projectiles[i][5] = projectileRadius;
						projectiles[i][3] = projectileRadius;
						projectiles[i][4] = projectileRadius;
						projectiles[i][13] = 1;
						projectiles[i][14] = 1;
						projectiles[i][15] = 0;
						projectiles[i][12] = 1;
						projectileSprites[i].setIndex(9, 0, true);
						break;
					}

					cannonSprite.setIndex(15, 0, false);
					state = 2;

					// The previous shot's trail is wiped when the next one fires.
					if (trailCount != 0) 
					{
						for (int trail = 0; trail < 100; trail++) 
						{
							trailPoints[trail] = 0;
						}
						trailCount = 0;
					}

				} 
				else 
				{
					//装填能量
					power += powerStep;
					if (power > maxPower) 
					{
						power = maxPower;
					}
				}
				break;
			case 2:

				boolean allGone = true;
				for (int n = 0; n < projectiles.length; n++) 
				{
					if (projectiles[n][0] != 0) 
					{
						allGone = false;
						break;
					}
				}
				// New targets are placed for every shot, hit or not.
				if (allGone) 
				{
					spawnTargets();
					state = 0;
				}
			default:
		}

		return GameEngine.STAY;
	}

	/**
	 * Frees layer 53 and the shared GameUtil animations and particles, then drops sprite
	 * references; initGame has to run again before paint or update.
	 */
	public final void release() {
		GameUtil.releaseLayer(53, 0);
		GameUtil.clearAnimations();
		GameUtil.clearParticles();
		effects.dispose();
		sceneSprite = null;
		arrowSprite = null;
		cannonSprite = null;
		aimSprite = null;
		gaugeSprite = null;
		for (int i = 0; i < projectileSprites.length; i++) 
		{
			projectileSprites[i] = null;
		}
	}

	public final void setSoundLevel(int volume) 
	{
		GameUtil.setSoundLevel(volume);
	}

	/**
	 * Example with expectedHits 2, one hit and one escape: 100 - 10 + 4 = 94, then 94 - 40 = 54
	 * before clamping; a surplus hit adds 1 more.
	 */
	private int calculateScore() 
	{
		int penalty = 0;
		int score = 100;
		// Each escape costs 10 and each hit adds 4; each hit short of expectedHits costs 40.
		score = score - (this.escapedCount * 10 << 0) + (this.hitCount << 2);
		if (this.hitCount - this.expectedHits > 0) 
		{
			score += this.hitCount - this.expectedHits;
		}
		if (this.hitCount - this.expectedHits < 0) 
		{
			penalty = this.expectedHits - this.hitCount;
		}
		switch (GameEngine.getLevel()) 
		{
			case 1:
				score -= penalty * 40;
				break;
			case 2:
				score -= penalty * 40;
				break;
			case 3:
				score -= penalty * 40;
				break;
			case 4:
				score -= penalty * 40;
				break;
			case 5:
				score -= penalty * 40;
			default:
		}
		return GameEngine.clampScore(score);
	}


	private void spawnTargets() {
		// Clears the previous sweep effects first, since each target gets a new handle.
		effects.resetAll();
		if (targetCount == 1) {
			// A single target's centre falls in the middle half of the zone.
			targets[0][0] = zoneLeft + GameUtil.random(zoneSpan / 4, zoneSpan / 4 * 3);   //目的地的 X 坐标
			targets[0][1] = 168 - targetHeight;                                         //目的地的 Y 坐标(固定)
			targets[0][2] = 1;
			targets[0][3] = effects.spawnSweep(targets[0][0] - targetWidth / 2, targets[0][1], targetWidth, targetHeight, 2, 0, 0, false);
		} else {
			// Two targets sit on opposite sides of the zone centre, each offset by half a target
			// width plus up to a quarter of the zone.
			targets[0][0] = zoneLeft + zoneSpan / 2 - targetWidth / 2 - GameUtil.random(0, zoneSpan / 4);
			targets[0][1] = 168 - targetHeight;
			targets[0][2] = 1;
			targets[0][3] = effects.spawnSweep(targets[0][0] - targetWidth / 2, targets[0][1], targetWidth, targetHeight, 2, 0, 0, false);
			targets[1][0] = zoneLeft + zoneSpan / 2 + targetWidth / 2 + GameUtil.random(0, zoneSpan / 4);
			targets[1][1] = 168 - targetHeight;
			targets[1][2] = 1;
			targets[1][3] = effects.spawnSweep(targets[1][0] - targetWidth / 2, targets[1][1], targetWidth, targetHeight, 2, 0, 0, false);
		}
	}
}
