/*
 * Simulates and draws one golf hole on a phone canvas. loadCourse decodes the hole's polygon
 * features, aim points and packed height map from midlet resources, and loadResources must already
 * have allocated the buffers and icons. drawMinimaps fills two minimap images, then calls
 * renderView, which projects the features into pixelTypes and paints a shaded perspective terrain
 * into hudBuffer. drawOverlay composites those buffers with markers and HUD text each frame. The
 * shot code (chooseShot, updateVelocity, launchBall, stepBall) shares the velocity, lieType and
 * groundLevel fields, reads per-mode arrays indexed by gameMode, and uses integer trigonometry
 * scaled by 1024.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is kept in public fields, and per-mode values sit in arrays indexed by gameMode (0 to
 * 3). The five-element ball arrays have an extra slot 4, which loadCourse also fills when gameMode
 * is 3.
 */
public class GolfCanvas extends FullCanvas {

	public Random random = new Random();
	public JavaGolfMIDlet midlet;

	/**
	 * The two flag arrays have 12 entries because handleKey produces key indices 0 to 11: digits
	 * 0–9, pound 10 and star 11.
	 */
	public GolfCanvas( JavaGolfMIDlet midlet ) {
		this.midlet = midlet;
		keyReleasedFlag = new boolean[ 12 ];
		keyPressedFlag = new boolean[ 12 ];
	}

	/**
	 * getSuccessChance and updateVelocity read both stat tables as three shorts per entry, at
	 * index type * 3 + field.
	 */
	public short clubStats[];
	public short ballStats[];
	/**
	 * Holds five bytes per surface type, indexed by lieType * 5. Byte 0 is a friction factor out
	 * of 256, bytes 1 and 2 bound the random lie quality, and byte 3 divides the bounce.
	 */
	public byte surfaceTable[];

	public Image minimapImages[];

	public int projectedPoints[];

	public byte pixelTypes[]; // one type per pixel of the 124 * 47 view
	/**
	 * For one polygon scanline, holds the x positions where its edges cross that row. They are
	 * stored doubled and relative to the left edge of the clipped bounding box, with up to 32 per
	 * row.
	 */
	public int crossings[];
	/**
	 * Holds polygon vertices relative to the bounding box. x is stored as 2*dx - 1 and y as 2*dy +
	 * 1, so every value is odd and a vertex never lies exactly on a scanline, which rules out ties
	 * in the sign tests.
	 */
	public int edgeBuffer[];
	/**
	 * For each of the 124 view columns, holds the screen row reached by the previous terrain
	 * sample. A new sample is drawn only when it lands further down, which hides ground behind
	 * nearer hills.
	 */
	public int columnHeights[];

	public Image horizonImages[];

	/**
	 * Each feature holds its type in [0], its bounding box (minX, minY, maxX, maxY) in [1..4], its
	 * first point in [5..6], then further x/y pairs, and a last pair that repeats the first.
	 * Coordinates are the stored values shifted left by 4.
	 */
	public short features[][];

	public byte aimPointCount;
	/**
	 * Holds up to two (x, y) pairs in raw course units. chooseShot shifts them left by 8 to
	 * compare them with ball positions.
	 */
	public short aimPoints[] = new short[ 4 ];

	public int mapWidth, mapHeight;
	public byte heightMap[];
	public byte shadeMap[];

	public int goalX, goalY;
	public int teeX, teeY;
	public int groundLevel;
	/**
	 * minX..maxX bound the course in raw units. viewCenterX/Y and viewScale place the zoomed
	 * minimap around the type-8 feature. minimapScale is the 8.8 fixed-point scale of the overview
	 * minimap.
	 */
	public int minX, minY, maxX, maxY, viewCenterX, viewCenterY, viewScale, minimapScale;

	public boolean rightSoftPressed, leftSoftPressed;
	public boolean keyReleasedFlag[];
	public boolean keyPressedFlag[];
	public int leftCommand, rightCommand;
	public PanelView leftLabel, rightLabel;

	public int frameCount;

	public Image hudBuffer;
	public Image spinIcon, topSpinIcon;
	public Image clubIcons[];
	public Image shotIcons[];

	public short particles[] = new short[ 64 * 3 ]; // x, y, z triplets

	public byte gameMode;
	public byte matchPlayer;

	/**
	 * topSpin ranges from -3 to 3 during input. powerBoost counts 256 as full strength: above it
	 * power grows linearly, below it power falls off quadratically. spin bends the flight path
	 * sideways.
	 */
	public int aimRange, topSpin, powerBoost, spin, maxSwing, swingFrame;
	public short aimAngle[] = new short[ 4 ];
	public byte clubChoice[] = new byte[ 4 ], ballType[] = new byte[ 4 ], clubType[] = new byte[ 4 ], spinMode[] = new byte[ 4 ];
	/**
	 * Two bytes per mode. The first is the wind strength (1 to 16, plus up to 3 more in rain). The
	 * second is the direction in steps of 4 degrees, so 0 to 89 covers 0 to 356 degrees.
	 */
	public byte windData[] = new byte[ 8 ];
	/**
	 * A positive value counts rainy holes left and a negative value counts dry holes left.
	 * loadCourse moves it toward zero and draws a new spell when it reaches zero.
	 */
	public byte weather[] = new byte[ 4 ];
	/**
	 * The lie quality as a percentage, set to 100 on the tee. getSuccessChance blends it with club
	 * skill.
	 */
	public byte lieQuality[] = new byte[ 5 ];
	/**
	 * Ball positions use raw course units shifted left by 8, so they match feature coordinates
	 * shifted left by 4.
	 */
	public int ballX[] = new int[ 5 ], ballY[] = new int[ 5 ];
	public int lastSafeX[] = new int[ 5 ], lastSafeY[] = new int[ 5 ];
	public int startX[] = new int[ 5 ], startY[] = new int[ 5 ];

	public byte courseIndex[] = new byte[ 4 ];

	/**
	 * Holds the aim angle that hudBuffer was last rendered for. -100000 means no valid view, which
	 * makes updateInput redraw it.
	 */
	public int lastAim;

	/**
	 * Holds the camera anchor (the ball position) and half of groundLevel from the last
	 * renderView; drawOverlay reuses them to place markers in the same projection.
	 */
	public int groundHalf, focusX, focusY;

	/**
	 * lieType is the type of the topmost feature under the ball, 0 when no feature covers it, and
	 * -2 outside the course bounds.
	 */
	public int lastLie, velocityX, velocityY, velocityZ, lieType;
	public boolean landed;

	/**
	 * Must run before loadCourse and any drawing, since it allocates the 124x47 type buffer, the
	 * 93x34 and 41x34 minimap images and the 124x71 HUD buffer.
	 */
	public final void loadResources() {
		clubStats = midlet.readShorts( 6229, 66 );
		ballStats = midlet.readShorts( 6295, 66 );
		// Ten surface types with five bytes each; updateLie yields feature types that index this
		// table directly.
		surfaceTable = midlet.readBytes( 6361, 10 * 5 );

		// Requests a collection between groups of large allocations so the earlier temporary
		// arrays can be reclaimed first.
		System.gc();

		pixelTypes = new byte[ 124 * 47 ];
		columnHeights = new int[ 124 ];

		minimapImages = new Image[ 2 ];
		minimapImages[ 0 ] = midlet.createBlankImage( 93, 34 );
		minimapImages[ 1 ] = midlet.createBlankImage( 41, 34 );
		hudBuffer = midlet.createBlankImage( 124, 71 );

		System.gc();

		// Sized with room for the longest feature's coordinate list, which both scanline fillers
		// copy into it.
		edgeBuffer = new int[ 512 * 2 ];
		crossings = new int[ 32 ];

		horizonImages = new Image[ 2 ];
		horizonImages[ 0 ] = midlet.createImage( 5212, 731 );
		// The recoloured horizon is the variant renderView draws while weather is positive.
		horizonImages[ 1 ] = midlet.createRecoloredImage( 5212, 731, midlet.readInts( 5943, 124 ) );

		// The shorts come in pairs of createImage arguments, so 24 shorts give 12 shot icons and
		// 12 shorts give 6 club icons.
		short shotSizes[] = midlet.readShorts( 6798, 24 );
		shotIcons = new Image[ shotSizes.length >> 1 ];
		for( int i = 0; i < shotIcons.length; ++i )
			shotIcons[ i ] = midlet.createImage( shotSizes[ i << 1 ], shotSizes[ ( i << 1 ) + 1 ] );

		short clubSizes[] = midlet.readShorts( 6822, 12 );
		clubIcons = new Image[ clubSizes.length >> 1 ];
		for( int i = 0; i < clubIcons.length; ++i )
			clubIcons[ i ] = midlet.createImage( clubSizes[ i << 1 ], clubSizes[ ( i << 1 ) + 1 ] );

		spinIcon = midlet.createImage( 2391, 195 );
		topSpinIcon = midlet.createImage( 2586, 696 );
	}

	public final void loadCourse( boolean placeBall ) {
		// courseData holds four entries per course: the hole data's readBytes arguments at +0 and
		// +1, and the height data's at +2 and +3.
		byte holeData[] = midlet.readBytes( midlet.courseData[ courseIndex[ gameMode ] << 2 ], midlet.courseData[ ( courseIndex[ gameMode ] << 2 ) + 1 ] );

		// The last byte of the hole data is the feature count. The aim points fill the bytes
		// between the features and that byte.
		int pos = 0, featureSize = holeData.length, maxPointCount = 0;
		aimPointCount = 0;

		features = new short[ holeData[ featureSize - 1 ] ][];
		// Each of these values is a little-endian 16-bit unsigned number: low byte first, then the
		// high byte shifted left by 8.
		minX = ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 );
		minY = ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 );
		maxX = ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 );
		maxY = ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 );

		for( int f = 0; f < features.length; ++f ) {
			// A count byte n gives a length of 7 + 2n: five header slots, the first point, n - 1
			// decoded points and a closing copy of the first point.
			features[ f ] = new short[ 7 + ( ( holeData[ pos++ ] & 255 ) << 1 ) ];
			if( features[ f ].length > maxPointCount )
				maxPointCount = features[ f ].length;

			features[ f ][ 0 ] = ( short ) ( holeData[ pos++ ] & 255 );

			// first point
			for( int b = 5; b < 7; ++b )
				features[ f ][ b ] = ( short ) ( ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 ) << 4 );

			// the points: full coordinates after marker 136, otherwise packed deltas
			for( int p = 7; p < features[ f ].length - 2; p += 2 ) {
				// Any byte other than 136 packs a delta. The high and low nibbles each minus 8
				// give dx and dy from -8 to 7 steps of 16. For example, 0x9A adds 16 to x and 32
				// to y. 136 is 0x88, which would be a zero delta, so it serves as the escape for a
				// full coordinate.
				int pt = holeData[ pos++ ] & 255;
				if( pt == 136 ) {
					features[ f ][ p ] = ( short ) ( ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 ) << 4 );
					features[ f ][ p + 1 ] = ( short ) ( ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 ) << 4 );
				} else {
					// Subtraction binds tighter than the shift, so this is ((pt >> 4) - 8) << 4.
					features[ f ][ p ] = ( short ) ( features[ f ][ p - 2 ] + ( ( pt >> 4 ) - 8 << 4 ) );
					features[ f ][ p + 1 ] = ( short ) ( features[ f ][ p - 1 ] + ( ( pt & 15 ) - 8 << 4 ) );
				}
			}

			// last point closes the polygon
			features[ f ][ features[ f ].length - 2 ] = features[ f ][ 5 ];
			features[ f ][ features[ f ].length - 1 ] = features[ f ][ 6 ];
		}
		// Sized by the longest feature so renderView can project any feature into it.
		projectedPoints = new int[ maxPointCount ];

		// Reads four bytes per aim point until it reaches the trailing count byte.
		while( pos != featureSize - 1 ) {
			aimPoints[ aimPointCount << 1 ] = ( short ) ( ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 ) );
			aimPoints[ ( aimPointCount << 1 ) + 1 ] = ( short ) ( ( holeData[ pos++ ] & 255 ) + ( ( holeData[ pos++ ] & 255 ) << 8 ) );
			++aimPointCount;
		}

		// calculate view
		viewCenterX = -1000;
		// -1000 remains as a marker when the hole has no type-8 or type-7 feature.
		teeX = -1000;
		viewScale = 256;

		for( int f = 0; f < features.length; ++f ) {
			int s = features[ f ].length - 2;

			// The box starts at the first point. The scan below stops before the closing pair,
			// which repeats that point.
			features[ f ][ 1 ] = features[ f ][ 3 ] = features[ f ][ 5 ];
			features[ f ][ 2 ] = features[ f ][ 4 ] = features[ f ][ 6 ];

			// find bounds of each feature
			for( int p = 7; p < s; p += 2 ) {
				if( features[ f ][ p ] < features[ f ][ 1 ] )
					features[ f ][ 1 ] = features[ f ][ p ];
				else if( features[ f ][ p ] > features[ f ][ 3 ] )
					features[ f ][ 3 ] = features[ f ][ p ];

				if( features[ f ][ p + 1 ] < features[ f ][ 2 ] )
					features[ f ][ 2 ] = features[ f ][ p + 1 ];
				else if( features[ f ][ p + 1 ] > features[ f ][ 4 ] )
					features[ f ][ 4 ] = features[ f ][ p + 1 ];
			}

			// Fits the green's box, plus a margin of 64, into the 41x34 zoomed map, choosing
			// whichever axis limits the fit. For example, a width of 400 gives (41 << 12) / 464 =
			// 361, and 464 * 361 >> 12 = 40 pixels.
			if( features[ f ][ 0 ] == 8 ) {
				// scale of the zoomed minimap around the green
				if( ( features[ f ][ 3 ] - features[ f ][ 1 ] + 64 ) * 34 > ( features[ f ][ 4 ] - features[ f ][ 2 ] + 64 ) * 41 )
					viewScale = ( 41 << 12 ) / ( features[ f ][ 3 ] - features[ f ][ 1 ] + 64 );
				else
					viewScale = ( 34 << 12 ) / ( features[ f ][ 4 ] - features[ f ][ 2 ] + 64 );

				// center the green in the zoomed minimap
				viewCenterX = ( ( ( features[ f ][ 3 ] + features[ f ][ 1 ] ) << 3 ) - ( ( 41 << 15 ) / viewScale ) ) >> 8;
				// The extra 64 << 2 adds 256 before the shift, which moves the window down by one
				// raw unit.
				viewCenterY = ( ( ( ( features[ f ][ 4 ] + features[ f ][ 2 ] ) << 3 ) - ( ( 34 << 15 ) / viewScale ) ) + ( 64 << 2 ) ) >> 8;
			} else if( features[ f ][ 0 ] == 7 ) {
				// The tee and the goal are taken from the lower-right corner of their feature's
				// box, shifted into ball units.
				teeX = features[ f ][ 3 ] << 4;
				teeY = features[ f ][ 4 ] << 4;
			} else if( features[ f ][ 0 ] == 6 ) {
				goalX = features[ f ][ 3 ] << 4;
				goalY = features[ f ][ 4 ] << 4;
			}
		}

		// get minimap scale
		minimapScale = 1024;
		if( ( maxX - minX ) * minimapScale > ( 93 << 8 ) )
			minimapScale = ( 93 << 8 ) / ( maxX - minX );
		if( ( maxY - minY ) * minimapScale > ( 34 << 8 ) )
			minimapScale = ( 34 << 8 ) / ( maxY - minY );

		// get height map
		byte heightData[] = midlet.readBytes( midlet.courseData[ ( courseIndex[ gameMode ] << 2 ) + 2 ], midlet.courseData[ ( courseIndex[ gameMode ] << 2 ) + 3 ] );
		// The map's width and height are read as signed bytes.
		mapWidth = heightData[ 0 ];
		mapHeight = heightData[ 1 ];

		heightMap = new byte[ mapWidth * mapHeight ];
		shadeMap = new byte[ mapWidth * mapHeight ];

		// two 4-bit heights per byte
		for( int y = 0, i = 0; y < mapHeight; ++y ) {
			for( int x = 0; x < mapWidth; ++x, ++i ) {
				// Even cells use the low nibble and odd cells the high nibble of byte (i >> 1) +
				// 2. Each nibble maps to nibble * 25 / 2 - 94, so 0 gives -94 and 15 gives 93.
				heightMap[ i ] = ( byte ) ( ( ( ( i & 1 ) == 0 ? heightData[ ( i >> 1 ) + 2 ] & 15 : ( heightData[ ( i >> 1 ) + 2 ] & 240 ) >> 4 ) * 25 >> 1 ) - 94 );
			}
		}

		for( int y = 0, i = 0; y < mapHeight; ++y )
			for( int x = 0; x < mapWidth; ++x, ++i ) {
				// Interior cells are shaded by the height of the row above minus the row below, so
				// slopes facing one way are lit and the other way darkened. Border cells get the
				// neutral 32.
				if( y != 0 && x != 0 && y != mapHeight - 1 && x != mapWidth - 1 )
					shadeMap[ i ] = ( byte ) ( ( 64 >> 1 ) + ( ( heightMap[ i - mapWidth - 1 ] + heightMap[ i - mapWidth ] + heightMap[ i - mapWidth + 1 ] - heightMap[ i + mapWidth - 1 ] - heightMap[ i + mapWidth ] - heightMap[ i + mapWidth + 1 ] ) * 3 >> 3 ) );
				else
					shadeMap[ i ] = 64 >> 1;

				if( shadeMap[ i ] < 0 )
					shadeMap[ i ] = 0;
				else if( shadeMap[ i ] > 64 )
					shadeMap[ i ] = 64;
				// Clamps the value to 0..64, then curves it as 64 - (64 - s)^2 / 64, which
				// brightens the midtones. For example, 32 becomes 48 and 0 stays 0.
				shadeMap[ i ] = ( byte ) ( 64 - ( ( 64 - shadeMap[ i ] ) * ( 64 - shadeMap[ i ] ) >> 6 ) );
			}

		// Only a new hole places the ball on the tee and rolls new wind and weather; a reload
		// keeps the current ball.
		if( placeBall ) {
			ballX[ gameMode ] = teeX;
			ballY[ gameMode ] = teeY;
			lieQuality[ gameMode ] = 100;
			// In mode 3, slot 4 of the ball arrays is set to the tee as well.
			if( gameMode == 3 ) {
				ballX[ 4 ] = teeX;
				ballY[ 4 ] = teeY;
				lieQuality[ 4 ] = 100;
			}

			// pick a target and a club
			chooseShot();

			// set player's wind
			windData[ gameMode << 1 ] = ( byte ) ( randomInt( 16 ) + 1 );
			// Draws a direction step from 0 to 89, which the wind code multiplies by 4 to get
			// degrees.
			windData[ ( gameMode << 1 ) + 1 ] = ( byte ) randomInt( 90 );

			// change the weather: rain (> 0) or dry (< 0) for that many holes
			if( weather[ gameMode ] > 0 )
				--weather[ gameMode ];
			else if( weather[ gameMode ] < 0 )
				++weather[ gameMode ];
			// With chance 1 in 3, a new rainy spell of 2 or 3 holes starts; otherwise a dry spell
			// of 1 to 8 holes starts.
			if( weather[ gameMode ] == 0 )
				weather[ gameMode ] = randomInt( 3 ) == 2 ? ( byte ) ( randomInt( 2 ) + 2 ) : ( byte ) -( randomInt( 8 ) + 1 );
			// Rain strengthens a wind below 12 by 0 to 3.
			if( weather[ gameMode ] > 0 && windData[ gameMode << 1 ] < 12 )
				windData[ gameMode << 1 ] += randomInt( 4 );
		}

		// get ground type
		updateLie();

		// This marker makes the next updateInput call re-render the view, since every aim angle
		// then differs from it by more than 23.
		lastAim = -100000;
	}

	/**
	 * Drops the feature arrays so they can be collected. loadCourse must run again before any
	 * drawing or updateLie.
	 */
	public final void unloadCourse() {
		if( features != null ) {
			for( int f = 0; f < features.length; ++f ) {
				if( features[ f ] != null )
					features[ f ] = null;
			}
			features = null;
			projectedPoints = null;
		}
	}

	/**
	 * Image 0 is the overview, whose width follows the course extent. Image 1 is the zoomed map,
	 * always 41 wide. Each feature is filled by scanline even-odd rules with a pattern chosen by
	 * its type.
	 */
	public final void drawMinimaps() {
		int x1, y1, x2, y2, zoom;
		for( int im = 0; im < 2; ++im ) {
			Graphics g = minimapImages[ im ].getGraphics();
			int w;
			if( im == 0 )
				w = ( ( maxX - minX ) * minimapScale ) >> 8;
			else
				w = 41;

			g.setColor( 0x668855 );
			g.fillRect( 0, 0, w, 34 );

			for( int i = 0; i < 4; ++i ) {
				// Draws four nested outlines that brighten inward from black, a step of 0x060805 *
				// 4 per ring.
				g.setColor( 0x060805 * i * 4 );
				g.drawRect( i, i, w - 1 - i * 2, 33 - i * 2 );
			}

			// Shifting left by 4 converts raw-unit origins to feature units, so (feature - offset)
			// * zoom >> 12 gives pixels.
			int offsetX, offsetY;
			if( im == 1 ) {
				zoom = viewScale;
				offsetX = viewCenterX << 4;
				offsetY = viewCenterY << 4;
			} else {
				zoom = minimapScale;
				offsetX = minX << 4;
				offsetY = minY << 4;
			}

			for( int f = 0; f < features.length; ++f ) {
				x1 = ( ( features[ f ][ 1 ] - offsetX ) * zoom ) >> 12;
				y1 = ( ( features[ f ][ 2 ] - offsetY ) * zoom ) >> 12;
				x2 = ( ( features[ f ][ 3 ] - offsetX ) * zoom ) >> 12;
				y2 = ( ( features[ f ][ 4 ] - offsetY ) * zoom ) >> 12;

				// hole flag
				if( features[ f ][ 0 ] == 6 && x1 < 93 && x2 >= 0 ) {
					int hol = ( zoom * 3 ) >> 8;
					if( hol < 8 )
						hol = 8;
					g.setColor( 0x808080 );
					g.drawLine( x1, y1, x1, y1 - hol );

					int flagSize = hol >> 2;
					g.setColor( 0xD00000 );
					// The flag's rows widen by 2.5 pixels each until the middle row, then narrow
					// again, which forms a triangle.
					for( int i = 0; i < flagSize; ++i ) {
						if( i <= ( flagSize >> 1 ) )
							g.drawLine( x1, y1 - hol + i, x1 + ( ( i * 5 ) >> 1 ) + 1, y1 - hol + i );
						else
							g.drawLine( x1, y1 - hol + i, x1 + ( ( ( flagSize - 1 - i ) * 5 ) >> 1 ) + 1, y1 - hol + i );
					}

					x2 = -1;
				}

				// Skips features entirely outside the image, then clamps the box to the image.
				if( x1 < ( im == 0 ? 93 : 41 ) && y1 < 34 && x2 >= 0 && y2 >= 0 ) {
					int x, y, i, k, s, startline, positions, total, r;
					int minp, prevMinp, p, p2;
					if( x1 < 0 )
						x1 = 0;
					if( y1 < 0 )
						y1 = 0;
					if( x2 >= ( im == 0 ? 93 : 41 ) )
						x2 = ( im == 0 ? 93 : 41 ) - 1;
					if( y2 >= 34 )
						y2 = 33;

					s = features[ f ].length - 2;
					// precalculate edge locations
					for( k = 3; k < s; k += 2 ) {
						// Slot k-1/k holds the vertex at feature index k+2/k+3, so the edge from
						// slots k-3/k-2 to k-1/k runs between consecutive points.
						edgeBuffer[ k - 1 ] = ( ( ( ( features[ f ][ k + 2 ] - offsetX ) * zoom ) >> 12 ) - x1 << 1 ) - 1;
						edgeBuffer[ k ] = ( ( ( ( features[ f ][ k + 3 ] - offsetY ) * zoom ) >> 12 ) - y1 << 1 ) + 1;
					}

					for( y = y1; y <= y2; ++y ) {
						// find polygon edge gaps
						minp = 999;
						p = 0;
						// Subtracting 2 from every y per row keeps the y values relative to the
						// current scanline.
						edgeBuffer[ 3 ] -= 2;
						for( k = 5; k < s; k += 2 ) {
							edgeBuffer[ k ] -= 2;

							// does the scanline cross the current edge on the visible side?
							if( edgeBuffer[ k - 2 ] * edgeBuffer[ k ] < 0 && ( edgeBuffer[ k - 3 ] > 0 || edgeBuffer[ k - 1 ] > 0 ) ) {
								// get the polygon intersection and store it
								p2 = edgeBuffer[ k - 3 ] - ( edgeBuffer[ k - 1 ] - edgeBuffer[ k - 3 ] ) * edgeBuffer[ k - 2 ] / ( edgeBuffer[ k ] - edgeBuffer[ k - 2 ] );
								if( p2 > 0 ) {
									crossings[ p++ ] = p2;
									if( p2 < minp )
										minp = p2;
								}
							}
						}

						// no crossings => skip the line
						if( p != 0 ) {
							// total keeps the full crossing count, while p is decremented as the
							// walk passes crossings.
							total = p;

							// minp is the doubled distance to the next crossing. A span is filled
							// to it, x jumps past it, and the crossings passed in that jump are
							// subtracted from p.
							for( x = x1; x <= x2; ++x ) {
								prevMinp = minp;
								positions = x;

								// odd # of crossings => line starts here
								if( ( p & 1 ) == 1 ) {
									// Types 3, 4, 5 and 9 draw textures pixel by pixel and leave
									// minp as the part of the span still undrawn, which the line
									// after the switch fills.
									switch( features[ f ][ 0 ] ) {
										case 0:
											g.setColor( 0x668855 );
											break;
										case 1:
											// striped pattern
											g.setColor( ( y * ( 65536 / zoom ) & 1023 ) < 512 ? 0xAAEE66 : 0x88CC44 );
											break;
										case 2:
											g.setColor( 0xFFFFFF );
											break;
										case 3:
											// water
											--x;
											minp += 4;
											g.setColor( 0x2989FF );
											g.drawLine( x, y, x + ( minp >> 1 ), y );
											while( minp >= 0 && x < 93 && x <= x2 ) {
												r = randomInt( 256 );
												g.setColor( 41 + ( 87 * r >> 8 ) << 16 | 137 + ( 55 * r >> 8 ) << 8 | 0xff );
												g.drawLine( x, y, x, y );
												x += r & 7;
												minp -= ( r & 7 ) << 1;
											}
											break;
										case 4:
											// speckled grey pattern
											g.setColor( 0x888888 );
											g.drawLine( x, y, x + ( minp >> 1 ), y );
											r = randomInt( 256 );
											x += r & 7;
											minp -= ( r & 7 ) << 1;
											while( minp >= 0 && x < 93 && x <= x2 ) {
												r = randomInt( 256 );
												g.setColor( 0x444444 + 0x111111 * ( r >> 3 & 3 ) );
												g.drawLine( x, y, x, y );
												x += r & 7;
												minp -= ( r & 7 ) << 1;
											}
											break;
										case 5:
											while( minp >= 0 && x < 93 && x <= x2 ) {
												r = randomInt( 256 );
												g.setColor( 29 + ( 50 * r >> 8 ) << 16 | 51 + ( 39 * r >> 8 ) << 8 | 20 + ( 37 * r >> 8 ) );
												g.drawLine( x, y, x, y );
												++x;
												minp -= 2;
											}
											break;
										case 8:
											g.setColor( 0xBBFF22 );
											break;
										case 9:
											// checker pattern
											g.setColor( 0x225500 );
											g.drawLine( x, y, x + ( minp >> 1 ), y );
											// Starts the dots on the cell where x + y is even, so
											// the two-pixel steps form a checkerboard.
											if( ( y + x & 1 ) == 1 ) {
												++x;
												minp -= 2;
											}
											g.setColor( 0x665533 );
											while( minp >= 0 && x < 93 && x <= x2 ) {
												g.drawLine( x, y, x, y );
												x += 2;
												minp -= 4;
											}
											break;
										default:
											break;
									}
									if( minp > 0 )
										g.drawLine( x, y, x + ( minp >> 1 ), y );
								}
								// Adds the rounded half of minp to jump to the next crossing; the
								// loop's own increment then moves one pixel past it.
								x += ( minp + 1 ) >> 1;

								// there are more crossings on the scanline, find the next one
								if( p != 1 ) {
									minp = 999;
									for( i = 0; i < total; ++i ) {
										// A crossing with a positive offset is still ahead, and
										// the nearest one becomes minp. An offset that is no
										// longer positive but not before this step's start was
										// passed in this step.
										p2 = crossings[ i ] - ( ( x + 1 - x1 ) << 1 );

										if( p2 > 0 && p2 < minp )
											minp = p2;
										else if( p2 <= 0 && p2 >= prevMinp + ( positions - x - 1 << 1 ) ) {
											// passed crossing
											--p;
										}
									}
								} else {
									// After the last crossing the rest of the row is outside, so
									// the walk ends.
									x = x2;
								}
							}
						}
					}

					// Draws a dark outline for types 2 and 3, and for type 1 on the overview only,
					// by falling through. 0 is the solid stroke style.
					startline = -1;
					switch( features[ f ][ 0 ] ) {
						case 1:
							// no outline in the zoomed map
							if( im == 1 )
								break;
						case 2:
						case 3:
							startline = 0;
							g.setColor( 0x225511 );
							break;
						default:
							break;
					}

					if( startline != -1 ) {
						g.setStrokeStyle( startline );
						s = features[ f ].length - 2;
						for( k = 5; k < s; k += 2 )
							g.drawLine( ( ( features[ f ][ k ] - offsetX ) * zoom ) >> 12, ( ( features[ f ][ k + 1 ] - offsetY ) * zoom ) >> 12, ( ( features[ f ][ k + 2 ] - offsetX ) * zoom ) >> 12, ( ( features[ f ][ k + 3 ] - offsetY ) * zoom ) >> 12 );
						g.setStrokeStyle( Graphics.SOLID );
					}
				}
			}
		}

		// The 3D view is rebuilt after the minimaps so both reflect the same loaded hole.
		renderView();
	}

	public final void renderView() {
		swingFrame = 0;

		// The per-course tilt is read from a table indexed by course and added to the horizon
		// scroll.
		short tiltAngle = midlet.readShorts( 25314, 36 )[ courseIndex[ gameMode ] ];

		Graphics g = hudBuffer.getGraphics();
		// The view direction is scaled by 1024. Angle 0 points along negative y and 90 along
		// positive x, matching vectorToAngle.
		int dirX = sinDeg( aimAngle[ gameMode ] );
		int dirY = -cosDeg( aimAngle[ gameMode ] );
		if( weather[ gameMode ] > 0 )
			g.setColor( 0x778899 );
		else
			g.setColor( 0x77BBEE );
		// The sky band turns grey while weather is positive.
		g.fillRect( 0, 0, 124, 28 );
		for( int i = 0; i < 124 * 47; ++i )
			pixelTypes[ i ] = 0;

		// Multiplying by 32 / 45 maps 360 degrees to 256 steps, so the low 8 bits give the
		// horizon's fraction of a full turn.
		int horizonShift = ( vectorToAngle( dirX, dirY ) + 675 + tiltAngle << 5 ) / 45;
		// tiled horizon, scrolled by the view direction
		for( int ik = -1; ik < 2; ++ik ) {
			// Three copies spaced one image width apart cover the 124-pixel view at every scroll
			// offset.
			g.drawImage( horizonImages[ weather[ gameMode ] <= 0 ? 0 : 1 ], 64 - ( ( ( horizonShift & 255 ) + ( ik << 8 ) ) * horizonImages[ 0 ].getWidth() >> 8 ), 26 - horizonImages[ 0 ].getHeight(), Graphics.TOP | Graphics.LEFT );
		}
		// groundLevel keeps altitude at twice getHeightAt's scale; stepBall and drawOverlay halve
		// it again.
		groundLevel = getHeightAt( ballX[ gameMode ], ballY[ gameMode ] ) << 1;
		groundHalf = groundLevel >> 1;
		focusX = ballX[ gameMode ];
		focusY = ballY[ gameMode ];

		// project the features and rasterize their types
		for( int f = 0; f < features.length; ++f ) {
			projectedPoints[ 0 ] = features[ f ][ 0 ];
			int s = features[ f ].length;
			for( int p = 5; p < s; p += 2 ) {
				// get translated coordinates
				int x = ( features[ f ][ p ] << 4 ) - focusX;
				int y = ( features[ f ][ p + 1 ] << 4 ) - focusY;
				// transform to camera space
				int z = ( x * dirX + y * dirY >> 8 ) + 5120;
				int side = -x * dirY + y * dirX >> 8;
				// Points behind the camera are moved to a small positive depth, which projects
				// them far below the view.
				if( z <= 0 )
					z = 64;
				// Projects horizontally with a focal factor of 105 around column 64, and
				// vertically as row = 215040 / z. The ball itself (z = 5120) lands on row 42.
				projectedPoints[ p ] = 64 + ( side >> 16 ) + side * 105 / z;
				projectedPoints[ p + 1 ] = 215040 / z;
			}
			// check bounds
			s -= 2;
			int x1, x2, y1, y2;
			x1 = x2 = projectedPoints[ 5 ];
			y1 = y2 = projectedPoints[ 6 ];
			for( int p = 7; p < s; p += 2 ) {
				if( projectedPoints[ p ] < x1 )
					x1 = projectedPoints[ p ];
				else if( projectedPoints[ p ] > x2 )
					x2 = projectedPoints[ p ];
				if( projectedPoints[ p + 1 ] < y1 )
					y1 = projectedPoints[ p + 1 ];
				else if( projectedPoints[ p + 1 ] > y2 )
					y2 = projectedPoints[ p + 1 ];
			}
			// ignore those not in the view
			if( projectedPoints[ 0 ] == 6 ) {
				if( x1 >= 0 && x1 < 124 && y1 < 47 )
					pixelTypes[ y1 * 124 + x1 ] = 6;
			} else if( x1 < 124 && y1 < 47 && x2 >= 0 && projectedPoints[ 0 ] != 7 ) {
				if( x1 < 0 )
					x1 = 0;
				if( x2 >= 124 )
					x2 = 123;
				if( y2 >= 47 )
					y2 = 46;

				// precalculate edges, doubled for finer precision
				for( int k = 3; k < s; k += 2 ) {
					// Uses the same odd doubled layout as drawMinimaps, relative to the projected
					// bounding box.
					edgeBuffer[ k - 1 ] = ( ( projectedPoints[ k + 2 ] - x1 ) << 1 ) - 1;
					edgeBuffer[ k ] = ( ( projectedPoints[ k + 3 ] - y1 ) << 1 ) + 1;
				}

				// for each scanline
				for( int y = y1, row = y1 * 124; y <= y2; ++y, row += 124 ) {
					int edgesPix = row + x1;
					// find polygon edge gaps
					int minp = 999;
					int p = 0;
					edgeBuffer[ 3 ] -= 2;
					for( int k = 5; k < s; k += 2 ) {
						edgeBuffer[ k ] -= 2;

						// check if scanline crosses current edge
						if( ( ( edgeBuffer[ k - 2 ] < 0 && edgeBuffer[ k ] > 0 ) || ( edgeBuffer[ k - 2 ] > 0 && edgeBuffer[ k ] < 0 ) ) && ( edgeBuffer[ k - 3 ] > 0 || edgeBuffer[ k - 1 ] > 0 ) ) {
							int b = edgeBuffer[ k - 1 ] - edgeBuffer[ k - 3 ];
							int dx = edgeBuffer[ k - 2 ];
							int d = edgeBuffer[ k ] - edgeBuffer[ k - 2 ];
							// scale down to avoid overflow
							while( ( b > 1024 || b < -1024 ) && d > 1 ) { b >>= 1; d >>= 1; }
							while( ( dx > 1024 || dx < -1024 ) && d > 1 ) { dx >>= 1; d >>= 1; }
							int c = edgeBuffer[ k - 3 ] - b * dx / d;
							if( c > 0 ) {
								crossings[ p++ ] = c;
								if( c < minp )
									minp = c;
							}
						}
					}

					// no crossings => skip line
					if( p != 0 ) {
						int total = p;

						for( int x = x1; x <= x2; ++x, ++edgesPix ) {
							int prevMinp = minp;
							int startXPos = x;
							// odd # of crossings => line starts here
							if( ( p & 1 ) == 1 ) {
								// Clips the span at the right edge of the 124-pixel row.
								int len = 124 - x < ( ( minp + 1 ) >> 1 ) ? 124 - x : ( ( minp + 1 ) >> 1 );
								if( len > 0 ) {
									// ragged borders for some features
									int border = 0;
									// Rough feature types extend each span by 0 to 2 pixels at
									// both ends, and type 2 by 0 to 1. Each extension is clamped
									// so it stays within columns 0..123.
									if( projectedPoints[ 0 ] == 5 || projectedPoints[ 0 ] == 1 || projectedPoints[ 0 ] == 9 || projectedPoints[ 0 ] == 4 )
										border = 3;
									else if( projectedPoints[ 0 ] == 2 )
										border = 2;
									if( border != 0 ) {
										int delta = randomInt( border );
										if( delta > x )
											delta = x;
										x -= delta;
										edgesPix -= delta;
										len += delta;
										delta = randomInt( border );
										if( delta > 124 - x - len )
											delta = 124 - x - len;
										len += delta;
									}
									// fill the scanline
									for( ; len > 0; --len ) {
										pixelTypes[ edgesPix ] = ( byte ) projectedPoints[ 0 ];
										++edgesPix;
										++x;
									}
								}
							} else {
								// Outside the polygon, only the position advances to the next
								// crossing.
								x += ( minp + 1 ) >> 1;
								edgesPix += ( minp + 1 ) >> 1;
							}

							// there are more crossings on the scanline, find the next one
							if( p != 1 ) {
								minp = 999;
								for( int i = 0; i < total; ++i ) {
									int dp = crossings[ i ] - ( ( x + 1 - x1 ) << 1 );
									if( dp > 0 && dp < minp )
										minp = dp;
									else if( dp <= 0 && dp >= prevMinp + ( startXPos - x - 1 << 1 ) )
										--p; // passed crossing
								}
							} else
								x = x2;
						}
					}
				}
			}
		}
		// The terrain rows 0..46 are drawn at hudBuffer rows 24..70, overlapping the bottom of the
		// 28-row sky.
		g.translate( 0, 24 );
		// One random int is consumed four bits at a time. rndCount cycles 0..7 and a new int is
		// drawn when it wraps, with each pixel taking two nibbles.
		int rnd = 0;
		int rndCount = 7;

		// base colour of each pixel type and its gradient towards the highlight colour
		int baseColors[] = { 0x335500, 0xFF00FF, 0xCCAA66, weather[ gameMode ] > 0 ? 0x778899 : 0x77BBEE, 0x444444, 0x223300, 0x88CC11, 0xFF00FF, 0x88CC11, 0x223300, 0x558800, 0x446600 };
		// Each target colour becomes a per-channel step of 1/16 of its difference from the base,
		// so level 0..16 moves from base to target.
		int colorSteps[] = { 0x668833, 0xFF00FF, 0xFFEEBB, 3315966 + ( baseColors[ 3 ] & 0xfefefe ) >> 1, 0x888888, 0x445511, 0xBBFF22, 0xFF00FF, 0xBBFF22, 0x445511, 0x88CC33, 0x66AA22 };
		for( int i = 0; i < colorSteps.length; ++i ) {
			colorSteps[ i ] = ( ( colorSteps[ i ] & 0xff0000 ) - ( baseColors[ i ] & 0xff0000 ) >> 20 << 16 )
				+ ( ( colorSteps[ i ] & 0xff00 ) - ( baseColors[ i ] & 0xff00 ) >> 12 << 8 ) + ( ( colorSteps[ i ] & 0xff ) - ( baseColors[ i ] & 0xff ) >> 4 );
		}
		// Per-type dither mask: shade is lowered by up to the mask using random bits, and 0
		// disables dithering.
		int shadeMasks[] = { 7, 1, 3, 7,
			7, 7, 0, 0,
			1, 7, 0, 3 };

		// clear column heights
		for( int i = 0; i < 124; ++i )
			columnHeights[ i ] = 0;

		// sprite shapes: kind, x, y, width, height per five bytes
		byte backdropData[][] = { midlet.readBytes( 24859, 195 ), midlet.readBytes( 25054, 175 ), midlet.readBytes( 25229, 85 ) };
		// Colours for each of the three shapes, indexed by the kind byte of each five-byte record.
		int colors[][] = {
			{ 4465152, 5583633, 6702114, 13056, 1131520, 1135872, 1140224 },
			{ 4465152, 5583650, 7816243, 2241280, 3359744, 4478208, 5596672 },
			{ 0, 0, 0, 17408, 21760, 26112, 1144576 }
		};

		// draw the terrain row by row, from the horizon towards the viewer
		for( int y = 0; y < 47; ++y ) {
			// Inverts the row projection, depth = 215040 / y, so row 42 is at the ball's depth of
			// 5120. Row 0 uses a divisor of 1.
			int depth = 215040 / ( y == 0 ? 1 : y );
			// stepLength is the world distance between adjacent columns on this row, about 2048 /
			// y. For example, row 42 gives 65536 / 1345 = 48. side is the offset of column 0, 64
			// steps to the left.
			int side = -64 * ( 65536 / ( 1 + 6881280 / depth ) );
			// cx and cy are the world position of column 0 at 16 times ball units, so cx >> 15 is
			// a height-map cell, the same cell getHeightAt uses.
			int cx = ( ( depth - 5120 ) * dirX - side * dirY >> 8 ) + ( focusX << 4 );
			int cy = ( ( depth - 5120 ) * dirY + side * dirX >> 8 ) + ( focusY << 4 );
			int stepLength = side / -64;
			int offX = -stepLength * dirY >> 8;
			int offY = stepLength * dirX >> 8;
			// The height-to-pixel scale is about 4 * y, larger for nearer rows.
			int hor = 860160 / depth;
			int step = y * 257 / 47;

			for( int x = 0; x < 124; ++x ) {
				// The clamps keep cell + 1 and the next row inside the map for the interpolation.
				int tx = cx >> 7;
				if( tx < 0 )
					tx = 0;
				else if( tx > ( mapWidth << 8 ) - 257 )
					tx = ( mapWidth << 8 ) - 257;
				int ty = cy >> 7;
				if( ty < 0 )
					ty = 0;
				else if( ty > ( mapHeight << 8 ) - 257 )
					ty = ( mapHeight << 8 ) - 257;
				int fieldData = ( ty >> 8 ) * mapWidth + ( tx >> 8 );

				// Interpolates the height along x on the top and bottom rows, then along y. The
				// result relative to the camera height, times hor, gives bottom, the pixels by
				// which this sample rises above row y.
				int top = ( heightMap[ fieldData ] << 4 ) + ( ( heightMap[ fieldData + 1 ] - heightMap[ fieldData ] ) * ( tx & 255 ) >> 4 );
				// screen offset of the interpolated height
				int bottom = ( ( ( ( heightMap[ fieldData + mapWidth ] << 4 ) + ( ( heightMap[ fieldData + mapWidth + 1 ] - heightMap[ fieldData + mapWidth ] ) * ( tx & 255 ) >> 4 ) - top ) * ( ty & 255 ) >> 4 ) + ( top << 4 ) - ( groundHalf << 8 ) ) * hor >> 15;
				// Keeps the drawn row y - bottom at 46 or above, so a deep dip does not reach past
				// the view's bottom edge.
				if( bottom < y - 46 )
					bottom = y - 46;

				// Row 0 always draws. Later rows draw only when their ground lands below the
				// previous sample in this column, filling the gap downward.
				if( y == 0 || y - bottom > columnHeights[ x ] ) {
					int shade = shadeMap[ fieldData ] + ( ( shadeMap[ fieldData + 1 ] - shadeMap[ fieldData ] ) * ( tx & 255 ) >> 8 );
					shade = shade + ( ( shadeMap[ fieldData + mapWidth ] + ( ( shadeMap[ fieldData + mapWidth + 1 ] - shadeMap[ fieldData + mapWidth ] ) * ( tx & 255 ) >> 8 ) - shade ) * ( ty & 255 ) >> 8 ) + 7;
					int nextCount;
					int noise;
					// The first nibble is the colour noise. Every eighth draw takes a fresh random
					// int, and otherwise the cached value is shifted by 4.
					if( ( nextCount = rndCount + 1 & 7 ) == 0 )
						noise = random.nextInt();
					else
						noise = rnd >> 4;
					// step runs 0..251 over the rows, and the noise nibble dithers it, so level
					// runs 0..16 from the horizon to the nearest row.
					int level = step + ( noise & 15 ) >> 4;
					byte type = pixelTypes[ y * 124 + x ];
					byte colorIndex = type;
					// Type 1 alternates between colour entries 10 and 11 by bit 12 of cy, which
					// gives stripes across the ground.
					if( colorIndex == 1 )
						colorIndex = ( byte ) ( 10 + ( cy >> 12 & 1 ) );
					int color = baseColors[ colorIndex ] + colorSteps[ colorIndex ] * level;
					if( colorIndex == 3 ) {
						// water
						color += ( ( 16777215 - color & ~0xf0f0f ) >> 4 ) * ( ( noise & 15 ) >> 2 );
						shade = 64;
					} else if( colorIndex == 8 && ( ( cy & 0xe00 ) == 2048 || ( cx & 0xe00 ) == 2048 ) ) {
						// grid lines on the green
						color = 16711422 + ( color & 0xfefefe ) >> 1;
					}
					if( ( rndCount = nextCount + 1 & 7 ) == 0 )
						rnd = random.nextInt();
					else
						rnd = noise >> 4;
					// Divides each channel by 16 and multiplies it by 8 + shade / 8 after
					// dithering. For example, a shade of 71 with no dither gives 16 (full
					// brightness) and a shade of 7 gives 8 (half brightness).
					g.setColor( ( ( color & 0xf0f0f0 ) >> 4 ) * ( 8 + ( shade - shadeMasks[ type ] - ( rnd & shadeMasks[ type ] ) >> 3 ) ) );
					g.drawLine( x, columnHeights[ x ] + 1, x, y - bottom );
				}

				byte feature = pixelTypes[ y * 124 + x ];
				if( feature == 6 ) {
					// hole flag
					int poleWidth = 1 + ( y * 15 >> 2 ) / 94;
					int poleHeight = 2 + y * 75 / 94;
					if( poleHeight < 8 )
						poleHeight = 8;

					for( int i = 0; i < poleWidth; ++i ) {
						// Shades the pole columns from light to dark across its width.
						g.setColor( 0x101010 * ( ( ( ( poleWidth - 1 - i ) << 1 ) + 1 << 1 ) / poleWidth + 12 ) );
						g.drawLine( x - ( poleWidth >> 1 ) + i, y - bottom, x - ( poleWidth >> 1 ) + i, y - bottom - poleHeight );
					}
					if( poleWidth > 1 ) {
						g.setColor( 0x606060 );
						g.drawLine( x - ( poleWidth >> 1 ) - 1, y - bottom, x - ( poleWidth >> 1 ) + poleWidth, y - bottom );
					}
					int flagSize = ( poleHeight + 2 ) / 5;
					g.setColor( 0xD00000 );
					for( int i = 0; i < flagSize; ++i ) {
						if( i <= flagSize >> 1 )
							g.drawLine( x, y - bottom - poleHeight + i, x + ( ( i * 5 ) >> 1 ) + 1, y - bottom - poleHeight + i );
						else
							g.drawLine( x, y - bottom - poleHeight + i, x + ( ( ( flagSize - 1 - i ) * 5 ) >> 1 ) + 1, y - bottom - poleHeight + i );
					}
				} else if( ( feature == 5 || feature == 9 ) && y < 41 && randomInt( hor + 4 ) < 2 ) {
					switch( feature ) {
						case 5:
						case 9:
						{
							// Sprite scale grows from 96 at the horizon to about 3168 on the
							// nearest rows; coordinates are then shifted right by 13.
							int scale = 96 + ( y * 3 << 10 ) / 47;
							int shape;
							if( feature == 5 )
								shape = randomInt( 255 ) >> 7;
							else
								shape = 2;

							for( int i = 0; i < backdropData[ shape ].length; i += 5 ) {
								// Brightness grows with hor, from 9/16 far away up to about 14/16
								// close by.
								g.setColor( ( ( colors[ shape ][ backdropData[ shape ][ i ] ] & 0xf0f0f0 ) >> 4 ) * ( 9 + ( hor >> 5 ) ) );
								int left, upper, width, height;
								// Records of kind 2 are jittered by ±4 in position and drawn at
								// 75–100% size on each draw.
								if( backdropData[ shape ][ i ] == 2 ) {
									left = backdropData[ shape ][ i + 1 ] + randomInt( 9 ) - 4;
									upper = backdropData[ shape ][ i + 2 ] + randomInt( 9 ) - 4;
									width = backdropData[ shape ][ i + 3 ] * ( 192 + randomInt( 64 ) ) >> 8;
									height = backdropData[ shape ][ i + 4 ] * ( 192 + randomInt( 64 ) ) >> 8;
								} else {
									left = backdropData[ shape ][ i + 1 ];
									upper = backdropData[ shape ][ i + 2 ];
									width = backdropData[ shape ][ i + 3 ];
									height = backdropData[ shape ][ i + 4 ];
								}

								// Coordinates are unsigned bytes, with x centred on 128 and y
								// measured upward from 256. Kinds below 3 are rectangles and the
								// others are ellipses.
								if( backdropData[ shape ][ i ] < 3 )
									g.fillRect( x + ( ( ( left & 255 ) - 128 ) * scale >> 13 ), y - bottom - ( ( 256 - ( upper & 255 ) ) * scale >> 13 ), ( width & 255 ) * scale >> 13, ( height & 255 ) * scale >> 13 );
								else
									g.fillArc( x + ( ( ( left & 255 ) - 128 ) * scale >> 13 ), y - bottom - ( ( 256 - ( upper & 255 ) ) * scale >> 13 ), ( width & 255 ) * scale >> 13, ( height & 255 ) * scale >> 13, 0, 360 );
							}
							if( feature == 5 ) {
								// random dots inside the round shapes
								for( int i = 0; i < backdropData[ shape ].length; i += 5 ) {
									// Adds random shadowed dots inside the kind-4 ellipses of
									// type-5 sprites once the scale is large enough.
									if( backdropData[ shape ][ i ] == 4 && scale >> 9 != 0 ) {
										for( int r = randomInt( scale >> 9 ); r > 0; --r ) {
											int dw = backdropData[ shape ][ i + 3 ] & 255;
											int dh = backdropData[ shape ][ i + 4 ] & 255;
											int dotX = x + ( ( ( backdropData[ shape ][ i + 1 ] & 255 ) + randomInt( dw >> 1 ) + ( dw >> 2 ) - 128 ) * scale >> 13 ) - 1;
											int dotY = y - bottom - ( ( 256 - ( ( backdropData[ shape ][ i + 2 ] & 255 ) + randomInt( dh >> 1 ) + ( dh >> 2 ) ) ) * scale >> 13 ) - 1;
											int dotW = randomInt( hor >> 5 );
											int dotH = randomInt( hor >> 5 );

											// shadow
											g.setColor( ( ( colors[ shape ][ 4 ] & 0xf0f0f0 ) >> 4 ) * ( 9 + ( hor >> 5 ) ) );
											g.fillArc( dotX - 1, dotY - 1, dotW + 2, dotH + 2, 0, 360 );

											g.setColor( ( ( colors[ shape ][ 6 ] & 0xf0f0f0 ) >> 4 ) * ( 9 + ( hor >> 5 ) ) );
											g.fillArc( dotX, dotY, dotW, dotH, 0, 360 );
										}
									}
								}
							}
							break;
						}
						default:
							break;
					}
				}

				// store height
				columnHeights[ x ] = y - bottom;

				cx += offX;
				cy += offY;
			}
		}

		// Fills in black everything below the last sample in each column, down to the bottom of
		// the view.
		g.setColor( 0 );
		for( int x = 0; x < 124; ++x )
			if( columnHeights[ x ] < 46 )
				g.drawLine( x, columnHeights[ x ] + 1, x, 46 );

		g.translate( 0, -24 );

		// drawOverlay uses lastAim to place markers relative to this rendering, and updateInput
		// uses it to decide when to redraw.
		lastAim = aimAngle[ gameMode ];

		// reset weather particles
		for( int i = 0; i < 64; ++i )
			particles[ i * 3 + 1 ] = -64;
	}

	// get ground altitude
	public final int getHeightAt( int x, int y ) {
		// Shifting right by 3 turns ball units into cell coordinates with 8 fractional bits, one
		// cell per 2048 ball units. The clamp keeps the +1 neighbours in range.
		x >>= 3;
		if( x < 0 )
			x = 0;
		else if( x > ( mapWidth << 8 ) - 256 - 1 )
			x = ( mapWidth << 8 ) - 256 - 1;
		y >>= 3;
		if( y < 0 )
			y = 0;
		else if( y > ( mapHeight << 8 ) - 256 - 1 )
			y = ( mapHeight << 8 ) - 256 - 1;

		int i;

		// position in height map
		i = ( y >> 8 ) * mapWidth + ( x >> 8 );
		// interpolate height
		int z = ( heightMap[ i ] << 4 ) + ( ( ( heightMap[ i + 1 ] - heightMap[ i ] ) * ( x & 255 ) ) >> 4 );

		// Blends bilinearly and returns whole map-height units. For example, halfway between 10
		// and 20 on both rows returns 15.
		return ( ( ( ( ( heightMap[ i + mapWidth ] << 4 ) + ( ( ( heightMap[ i + mapWidth + 1 ] - heightMap[ i + mapWidth ] ) * ( x & 255 ) ) >> 4 ) ) - z ) * ( y & 255 ) ) >> 4 ) + ( z << 4 ) >> 8;
	}

	/**
	 * Aims at the farthest aim point that is still at least 50 << 8 closer to the goal than the
	 * ball is, and otherwise at the goal itself. It then picks the club whose expected reach best
	 * matches the distance to the goal.
	 */
	public final void chooseShot() {
		// find best spot to shoot towards
		int targetX = goalX, targetY = goalY, targetDistance = 0;
		int dist = midlet.distance( goalX - ballX[ gameMode ], goalY - ballY[ gameMode ] );
		for( int i = 0; i < aimPointCount; ++i ) {
			int aimDistance = midlet.distance( ( aimPoints[ i << 1 ] << 8 ) - goalX, ( aimPoints[ ( i << 1 ) + 1 ] << 8 ) - goalY );
			if( aimDistance < dist - ( 50 << 8 ) && aimDistance > targetDistance ) {
				targetX = aimPoints[ i << 1 ] << 8;
				targetY = aimPoints[ ( i << 1 ) + 1 ] << 8;
				targetDistance = aimDistance;
			}
		}

		// distance between the current position & the hole
		int range = dist >> 8;
		aimAngle[ gameMode ] = ( short ) vectorToAngle( targetX - ballX[ gameMode ], targetY - ballY[ gameMode ] );

		// get ground info
		updateLie();

		// reset spin type
		spinMode[ gameMode ] = 0;

		// get ground height
		groundLevel = getHeightAt( ballX[ gameMode ], ballY[ gameMode ] ) << 1;

		// for each club
		byte bestClub = 0;
		// On the green (type 8) the choice is always club 16.
		if( lieType != 8 ) {
			int bestScore = -1000000;
			for( int club = 0; club < 17; ++club ) {
				// clubs 1, 3 and 5 are not used
				if( club == 1 || club == 3 || club == 5 )
					continue;

				// get distance & success for that club
				clubChoice[ gameMode ] = ( byte ) club;
				int clubDistance = getClubDistance();
				int chance = getSuccessChance();

				// calculate effectivity
				int reach = clubDistance * chance * ( 200 - chance ) / 10000 - ( ( 100 - chance ) << 4 );

				// take possible overshooting into account
				int score;
				// Overshooting is penalized half as much as falling short, and the score closest
				// to zero wins.
				if( reach > range )
					score = ( range - reach ) >> 1;
				else
					score = reach - range;

				// lowest clubs only from the tee
				if( ( ballX[ gameMode ] != teeX || ballY[ gameMode ] != teeY ) && club <= 3 )
					score -= 128;

				// prefer club 14 on uncertain shots
				if( chance < 100 && club == 14 && lieType != 2 )
					score += 128;

				// club 16 only on the green
				if( lieType != 8 && club == 16 )
					score -= 24;

				// determine maximal effectiveness
				if( score > bestScore ) {
					bestClub = ( byte ) club;
					bestScore = score;
				}
			}
		} else {
			bestClub = 16;
		}
		clubChoice[ gameMode ] = bestClub;
	}

	/**
	 * During the flight screen (12), keys 2 and 8 step topSpin up or down until landing, and each
	 * press is consumed. Otherwise the view is redrawn when the aim turns far enough, and screen
	 * 10 handles aiming, spin and club keys.
	 */
	public final void updateInput() {
		if( midlet.screenId == 12 ) {
			if( !landed ) {
				if( topSpin < 3 && midlet.keyPressed[ 2 ] ) {
					++topSpin;
					midlet.keyPressed[ 2 ] = false;
				} else if( topSpin > -3 && midlet.keyPressed[ 8 ] ) {
					--topSpin;
					midlet.keyPressed[ 8 ] = false;
				}
			}
		} else {
			// redraw the view when the aim has turned far enough
			if( ( aimAngle[ gameMode ] < lastAim - 23 || aimAngle[ gameMode ] > lastAim + 23 )
				&& lieType != -2
				&& ( ballX[ gameMode ] != goalX || ballY[ gameMode ] != goalY )
				&& ( gameMode != 3 || midlet.screenId != 15 )
				&& lieType != 3 ) {
				// Screen 20 is shown while the slow render runs, and then the previous screen is
				// restored.
				midlet.setScreen( 20 );
				renderView();
				midlet.setScreen( midlet.previousScreen );
			}

			if( midlet.screenId == 10 ) {
				// rotation controls
				if( midlet.keyPressed[ 4 ] )
					--aimAngle[ gameMode ];
				if( midlet.keyPressed[ 6 ] )
					++aimAngle[ gameMode ];

				// toggle spin type
				if( midlet.keyPressed[ 0 ] ) {
					spinMode[ gameMode ] = ( byte ) ( ( spinMode[ gameMode ] + 1 ) % 3 );
					midlet.keyPressed[ 0 ] = false;
				}

				// club selection
				if( lieType != 8 ) {
					// up/down => decrease/increase club number
					int w = ( midlet.keyPressed[ 8 ] ? 1 : 0 ) - ( midlet.keyPressed[ 2 ] ? 1 : 0 );
					if( w != 0 ) {
						midlet.keyPressed[ 8 ] = false;
						midlet.keyPressed[ 2 ] = false;
						do
							clubChoice[ gameMode ] = ( byte ) ( ( clubChoice[ gameMode ] + 17 + w ) % 17 );
						while( clubChoice[ gameMode ] == 1 || clubChoice[ gameMode ] == 3 || clubChoice[ gameMode ] == 5 );
					}
				}
			}
		}
	}

	/**
	 * Draws the cached view at (2, 39), then the target marker, rain, minimap, frame, ball, HUD
	 * text and spin arrows. frameCount drives the wind animation.
	 */
	public final void drawOverlay( Graphics g ) {
		++frameCount;
		g.drawImage( hudBuffer, 2, 39, Graphics.TOP | Graphics.LEFT );

		// target marker in the view
		if( midlet.screenId == 10 || midlet.screenId == 24 ) {
			// The marker is projected like renderView's points but rotated by aimAngle - lastAim,
			// since the cached view was rendered at lastAim. 63 is the view's top edge (39) plus
			// the terrain offset (24).
			int len = ( getClubDistance() << 1 ) / 5;
			int sx = len * sinDeg( aimAngle[ gameMode ] - lastAim );
			int sz = len * cosDeg( aimAngle[ gameMode ] - lastAim ) + 5120;
			int px = ( sx >> 16 ) + sx * 105 / sz + 64 + 2;
			int baseY = 63 + 215040 / sz;
			int height = getHeightAt( focusX + ( len * sinDeg( aimAngle[ gameMode ] ) >> 2 ), focusY - ( len * cosDeg( aimAngle[ gameMode ] ) >> 2 ) );
			int hor = 860160 / sz;
			int py = baseY - ( ( height - groundHalf ) * hor >> 7 );
			g.setColor( 0x999900 );
			g.drawLine( px, py, px, py - ( 30 * hor >> 8 ) - 4 );
			g.setColor( 0xCCCC00 );
			g.drawLine( px + 1, py, px + 1, py - ( 30 * hor >> 8 ) - 4 );
		}

		// weather particles
		if( weather[ gameMode ] > 0 ) {
			// Wind is turned into the view's frame so the rain drifts across and into the screen.
			int windX = windData[ gameMode << 1 ] * sinDeg( ( windData[ ( gameMode << 1 ) + 1 ] << 2 ) - lastAim ) >> 10;
			int windZ = -( windData[ gameMode << 1 ] * cosDeg( ( windData[ ( gameMode << 1 ) + 1 ] << 2 ) - lastAim ) ) >> 10;
			g.setColor( 0x888888 );
			g.setClip( 2, 39, 124, 71 );
			for( int i = 0; i < 192; i += 3 ) {
				// A live particle falls 16 + strength / 4 per frame. Once y or z is no longer
				// positive it respawns at a random x, near the top (or at any height after a
				// reset), and at a depth skewed toward near.
				if( particles[ i + 1 ] > 0 && particles[ i + 2 ] > 0 ) {
					particles[ i ] += windX >> 1;
					particles[ i + 1 ] -= 16 + ( windData[ gameMode << 1 ] >> 2 );
					particles[ i + 2 ] += windZ >> 1;
				} else {
					particles[ i ] = ( short ) ( randomInt( 384 ) - 192 );
					particles[ i + 1 ] = particles[ i + 1 ] == -64 ? ( short ) randomInt( 256 ) : ( short ) ( 240 + randomInt( 16 ) );
					particles[ i + 2 ] = ( short ) ( randomInt( randomInt( 512 ) + 1 ) + 1 );
				}
				if( particles[ i + 1 ] > 0 && particles[ i + 2 ] > 0 ) {
					int persp = 65536 / ( 256 + ( particles[ i + 2 ] << 3 ) ) + 16;
					int px = 64 + ( particles[ i ] * persp * 124 >> 12 );
					int py = 44 + ( 70 * persp >> 8 ) - ( particles[ i + 1 ] * persp * 71 >> 14 );
					g.drawLine( px, py, px + ( windX * persp * 124 >> 14 ), py + ( persp * 71 >> 11 ) );
					// Drops that leave the view on the downwind side are marked dead so they
					// respawn.
					if( px < 0 && windX < 0 || px > 124 && windX > 0 )
						particles[ i + 1 ] = 0;
				}
			}
			g.setClip( 0, 0, 128, 112 );
		}

		// minimap
		g.setColor( 0 );
		g.fillRect( 2, 2, 128, 34 );
		int zoom;
		int mapOffsetY;
		int ballPx;
		// The zoomed map is used when the ball lies inside its window with a margin of 2. 2686976
		// is 41 << 16 and 2228224 is 34 << 16, which give the window size in ball units.
		if( ballX[ gameMode ] > viewCenterX + 2 << 8 && ballX[ gameMode ] < ( viewCenterX - 2 << 8 ) + 2686976 / viewScale && ballY[ gameMode ] > viewCenterY + 2 << 8
			&& ballY[ gameMode ] < ( viewCenterY - 2 << 8 ) + 2228224 / viewScale ) {
			zoom = viewScale;
			int mapOffsetX = viewCenterX * zoom >> 8;
			mapOffsetY = viewCenterY * zoom >> 8;
			g.drawImage( minimapImages[ 1 ], 43, 2, Graphics.TOP | Graphics.LEFT );
			// Ball units times zoom >> 16 matches feature units times zoom >> 12, because ball
			// units carry 4 more bits.
			ballPx = ( ballX[ gameMode ] * zoom >> 16 ) - mapOffsetX + 43;
		} else {
			int w = ( maxX - minX ) * minimapScale >> 8;
			zoom = minimapScale;
			int mapOffsetX = minX * zoom >> 8;
			mapOffsetY = minY * zoom >> 8;
			// The overview is centred in the 128-pixel width.
			g.setClip( 128 - w >> 1, 2, w, 34 );
			g.drawImage( minimapImages[ 0 ], 128 - w >> 1, 2, Graphics.TOP | Graphics.LEFT );
			ballPx = ( ballX[ gameMode ] * zoom >> 16 ) - mapOffsetX + 2 + ( 124 - w >> 1 );
		}
		int ballPy = ( ballY[ gameMode ] * zoom >> 16 ) - mapOffsetY + 2;
		// Clips to the 93-pixel area that a full-width overview covers, which starts at (128 - 93)
		// / 2 = 17.
		g.setClip( 17, 2, 93, 34 );
		if( midlet.screenId == 10 || midlet.screenId == 24 || midlet.screenId == 11 ) {
			// aim line
			int len = ( getClubDistance() * zoom >> 7 ) / 5;
			int aimX = ballPx + ( len * sinDeg( aimAngle[ gameMode ] ) >> 10 );
			int aimY = ballPy - ( len * cosDeg( aimAngle[ gameMode ] ) >> 10 );
			g.setColor( 0xFF0000 );
			g.drawLine( ballPx, ballPy, aimX, aimY );
			g.setColor( 0xFFFF00 );
			g.drawLine( aimX, aimY, aimX, aimY );
			g.drawArc( aimX - 3, aimY - 3, 6, 6, 0, 360 );
		}
		int ground = getHeightAt( ballX[ gameMode ], ballY[ gameMode ] );
		// The ball is hidden when it is outside the course, in the cup, or resting in water at
		// ground level.
		if( lieType != -2 && ( lieType != 3 || groundLevel >> 1 != ground ) && ( ballX[ gameMode ] != goalX || ballY[ gameMode ] != goalY ) ) {
			// ball shadow and ball on the minimap
			g.setColor( 0 );
			g.drawLine( ballPx - 1, ballPy - 3, ballPx, ballPy - 3 );
			g.drawLine( ballPx - 2, ballPy - 2, ballPx + 1, ballPy - 2 );
			g.drawLine( ballPx - 1, ballPy - 1, ballPx, ballPy - 1 );
			// The ball is drawn above its shadow by its altitude over the ground, scaled by the
			// zoom.
			int ballTop = ballPy - ( ( groundLevel - ( ground << 1 ) ) * zoom >> 14 );
			g.drawLine( ballPx - 1, ballTop - 3, ballPx, ballTop - 3 );
			g.drawLine( ballPx - 2, ballTop - 2, ballPx - 2, ballTop - 1 );
			g.drawLine( ballPx + 1, ballTop - 2, ballPx + 1, ballTop - 1 );
			g.drawLine( ballPx - 1, ballTop, ballPx, ballTop );
			g.setColor( 0xFFFFFF );
			g.drawLine( ballPx - 1, ballTop - 2, ballPx, ballTop - 2 );
			g.drawLine( ballPx - 1, ballTop - 1, ballPx, ballTop - 1 );
		}

		// frame
		g.setClip( 0, 0, 128, 112 );
		g.setColor( 0x995511 );
		g.drawRect( 0, 0, 127, 111 );
		g.drawLine( 0, 37, 128, 37 );
		g.setColor( 0x774400 );
		g.drawLine( 1, 1, 126, 1 );
		g.drawLine( 1, 1, 1, 35 );
		g.drawLine( 1, 38, 126, 38 );
		g.drawLine( 1, 38, 1, 109 );
		g.setColor( 0xBB6622 );
		g.drawLine( 1, 36, 126, 36 );
		g.drawLine( 126, 2, 126, 36 );
		g.drawLine( 1, 110, 126, 110 );
		g.drawLine( 126, 39, 126, 110 );
		g.setClip( 2, 39, 124, 71 );

		// ball in the view
		if( ( ballX[ gameMode ] != goalX || ballY[ gameMode ] != goalY ) && lastAim != -100000 ) {
			int dx = ballX[ gameMode ] - focusX;
			int dy = ballY[ gameMode ] - focusY;
			// The ball is drawn at 3 pixels when at the focus point and smaller farther away, and
			// not at all once the size reaches 0.
			int size = 20000 / ( isqrt( dx * dx + dy * dy ) + 5120 );
			if( size > 0 ) {
				int viewX = sinDeg( lastAim );
				int viewY = -cosDeg( lastAim );
				int z = ( dx * viewX + dy * viewY >> 8 ) + 5120;
				int side = -dx * viewY + dy * viewX >> 8;
				if( z <= 0 )
					z = 64;
				int px = 64 + ( side >> 16 ) + side * 105 / z + 2;
				int py = 63 + 215040 / z;
				int hor = 860160 / z;
				// draw the shadow
				g.setColor( 0 );
				// The shadow sits at terrain height and the ball at the altitude in groundLevel,
				// both in renderView's projection.
				g.fillRect( px - ( size >> 1 ), py - ( ( getHeightAt( ballX[ gameMode ], ballY[ gameMode ] ) - groundHalf ) * hor >> 7 ), size, size - 1 );
				// draw the ball
				g.setColor( 0xFFFFFF );
				g.fillRect( px - ( size >> 1 ), py - ( ( ( groundLevel >> 1 ) - groundHalf ) * hor >> 7 ) - 1, size, size );
			}
		}

		if( midlet.screenId == 11 ) {
			midlet.items[ 0 ][ 0 ].paint( g, 66, 59, 2 );
		}

		if( midlet.screenId == 10 || midlet.screenId == 24 || midlet.screenId == 11 ) {
			byte hole = courseIndex[ gameMode ];
			int fontHeight = midlet.font.getHeight();
			int oneWidth = midlet.font.charWidth( '1' );
			int zeroWidth = midlet.font.charWidth( '0' );

			// hole number label
			g.setColor( 0x660000 );
			g.drawRect( 4, 41, 2, fontHeight + 6 );
			g.drawLine( 4, 41, 8 + zeroWidth + oneWidth, 41 );
			g.setColor( 0xCC0011 );
			g.drawLine( 5, 42, 5, 34 + fontHeight + 12 );
			g.fillRect( 7, 42, 2 + zeroWidth + oneWidth, fontHeight + 3 );
			g.setColor( 0xFFFFFF );
			g.drawString( String.valueOf( hole + 1 ), 7 + ( zeroWidth + oneWidth >> 1 ), 44, Graphics.TOP | Graphics.HCENTER );

			// distance to the hole, converted when bit 0 of the options is set
			int d = midlet.distance( goalX - ballX[ gameMode ], goalY - ballY[ gameMode ] );
			// Option bit 0 scales the distance by 117 / 128.
			if( ( midlet.options & 1 ) != 0 )
				d = d * 117 >> 7;
			g.setColor( 0xCCBB88 );
			g.setClip( 0, 0, 128, 112 );
			// score and par
			g.drawString( ( midlet.scores[ ( gameMode + ( gameMode == 3 ? matchPlayer : 0 ) ) * 18 + courseIndex[ gameMode ] ] + 1 ) + "(" + midlet.parTable[ courseIndex[ gameMode ] ] + ")", 11 + zeroWidth + oneWidth, 40, Graphics.TOP | Graphics.LEFT );
			g.drawString( String.valueOf( d >> 8 ), 17, 34 + fontHeight + 13, Graphics.TOP | Graphics.HCENTER );

			// wind indicator
			g.setColor( 0xFFFFFF );
			g.drawRect( 105, 41, 18, 12 );
			g.setClip( 106, 42, 17, 11 );
			// Five chevrons slide along the wind direction. phase advances with frameCount at a
			// rate set by the wind strength.
			int windAngle = ( windData[ ( gameMode << 1 ) + 1 ] << 2 ) - lastAim;
			int windX = sinDeg( windAngle ) >> 2;
			int windY = cosDeg( windAngle ) >> 2;
			int phase = ( frameCount * 3 * windData[ gameMode << 1 ] << 1 & 255 ) - 128;
			g.setColor( ( ( weather[ gameMode ] > 0 ? 0x778899 : 0x77BBEE ) & 0xfefefe ) + 16711422 >> 1 );
			for( int tick = -2; tick < 3; ++tick ) {
				int ax = windX * ( tick * 256 + phase ) >> 8;
				int ay = ( windY * ( tick * 256 + phase ) >> 8 ) + 512;
				int sy = 15 - ( 18 * ay >> 10 );
				int sx = 9 + ( ( 18 + ( sy + 3 ) * 18 / 18 ) * ax >> 10 );
				g.drawLine( 106 + sx, 42 + sy, 115 + ( ( 18 + ( sy + 3 ) * 18 / 18 ) * ( ax - windX - windY ) >> 10 ), 57 - ( 18 * ( ay - windY + windX ) >> 10 ) );
				g.drawLine( 106 + sx, 42 + sy, 115 + ( ( 18 + ( sy + 3 ) * 18 / 18 ) * ( ax - windX + windY ) >> 10 ), 57 - ( 18 * ( ay - windY - windX ) >> 10 ) );
			}
			g.setClip( 0, 0, 128, 112 );

			// club
			byte i = clubChoice[ gameMode ];
			int icon;
			// Clubs 0–4 use icon 0, 16 uses icon 2 and the rest icon 1. Names come from texts 18
			// to 22, with the club number filled in. For example, club 7 gives text 19 with "3".
			if( i <= 4 )
				icon = 0;
			else if( i != 16 )
				icon = 1;
			else
				icon = 2;
			g.drawImage( clubIcons[ icon ], 5, 92, Graphics.TOP | Graphics.LEFT );
			String clubName;
			if( i <= 4 )
				clubName = midlet.fillPlaceholder( midlet.getText( 18 ), String.valueOf( clubChoice[ gameMode ] + 1 ) );
			else if( i <= 13 )
				clubName = midlet.fillPlaceholder( midlet.getText( 19 ), String.valueOf( clubChoice[ gameMode ] + 1 - 5 ) );
			else if( i == 14 )
				clubName = midlet.getText( 20 );
			else if( i == 15 )
				clubName = midlet.getText( 21 );
			else
				clubName = midlet.getText( 22 );
			int clubDistance = getClubDistance();
			if( ( midlet.options & 1 ) != 0 )
				clubDistance = clubDistance * 117 >> 7;
			g.setColor( 0xAADDFF );
			g.drawString( String.valueOf( clubDistance ), 16, 91, Graphics.BOTTOM | Graphics.HCENTER );
			g.drawString( clubName, 23, 110, Graphics.BOTTOM | Graphics.LEFT );

			// spin mode
			g.setClip( 111, 63, 13, 11 );
			g.drawImage( spinIcon, 111 - ( spinMode[ gameMode ] == 1 ? 13 : 0 ), 63, Graphics.TOP | Graphics.LEFT );
			g.setClip( 111, 63 + 11, 13, 11 );
			g.drawImage( spinIcon, 111 - ( spinMode[ gameMode ] == 2 ? 13 : 0 ), 63, Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, 128, 112 );

			// lie and success chance
			int chance = getSuccessChance();
			if( weather[ gameMode ] > 0 )
				g.setColor( 0x778899 );
			else
				g.setColor( 0x77BBEE );
			g.fillArc( 105, 91, 16, 16, 0, 360 );
			int lieIcon;
			if( ballX[ gameMode ] == teeX && ballY[ gameMode ] == teeY ) {
				g.drawImage( shotIcons[ 0 ], 110, 93, Graphics.TOP | Graphics.LEFT );
				g.drawImage( shotIcons[ 5 ], 110, 98, Graphics.TOP | Graphics.LEFT );
				lieIcon = 4;
			} else {
				// Away from the tee, the ball icon sinks by (100 - chance) / 35, or / 45 on type
				// 4, to show a worse lie.
				int drop;
				if( lieType == 2 ) {
					drop = ( 100 - chance ) / 35;
					lieIcon = 3;
				} else if( lieType == 4 ) {
					drop = ( 100 - chance ) / 45;
					lieIcon = 1;
				} else if( lieType != 1 && lieType != 8 ) {
					drop = ( 100 - chance ) / 35;
					lieIcon = 2;
				} else {
					drop = 0;
					lieIcon = 4;
				}
				g.drawImage( shotIcons[ 0 ], 110, 95 + drop, Graphics.TOP | Graphics.LEFT );
			}
			g.drawImage( shotIcons[ lieIcon ], 105, 91, Graphics.TOP | Graphics.LEFT );
			if( chance < 100 ) {
				g.setColor( 0xAAFFBB );
				g.drawString( chance + "%", 104, 110, Graphics.BOTTOM | Graphics.RIGHT );
			}
			if( gameMode == 3 ) {
				g.setColor( 0xFFFFFF );
				g.drawString( "P" + String.valueOf( matchPlayer + 1 ), 104, 41, Graphics.TOP | Graphics.RIGHT );
			}
		}

		// The arrows blink through frames k = 0..|topSpin|, where the last frame is blank. Because
		// |topSpin| is at most 3, each drawn frame has k at most 2, which fits the three-entry
		// rows array.
		if( !landed && midlet.screenId == 12 && clubChoice[ gameMode ] != 16 ) {
			int centralPointX = 91;
			int centralPointY = 63;
			g.drawImage( topSpinIcon, centralPointX, centralPointY, Graphics.TOP | Graphics.LEFT );
			g.setColor( 0xFFFFFF );
			// animated arrows for the chosen level
			if( topSpin > 0 ) {
				int k = midlet.stateTicks % ( topSpin + 1 );
				if( k != topSpin ) {
					byte[] rows = { 14, 9, 5 };
					for( int i = 0; i < 4; ++i ) {
						g.drawLine( centralPointX + 13 + i, centralPointY + rows[ k ] - i, centralPointX + 13 + i, centralPointY + rows[ k ] - i - 3 + k );
						g.drawLine( centralPointX + 19 - i, centralPointY + rows[ k ] - i, centralPointX + 19 - i, centralPointY + rows[ k ] - i - 3 + k );
					}
					return;
				}
			} else if( topSpin < 0 ) {
				int k = midlet.stateTicks % ( -topSpin + 1 );
				if( k != -topSpin ) {
					byte[] rows = { 30, 35, 39 };
					for( int i = 0; i < 4; ++i ) {
						g.drawLine( centralPointX + 13 + i, centralPointY + rows[ k ] + i, centralPointX + 13 + i, centralPointY + rows[ k ] + i + 3 - k );
						g.drawLine( centralPointX + 19 - i, centralPointY + rows[ k ] + i, centralPointX + 19 - i, centralPointY + rows[ k ] + i + 3 - k );
					}
					return;
				}
			}
		}
	}

	// simulates club shot travel distance
	public final int getClubDistance() {
		int currentHeight = 0;
		int traveledDistance = 0;
		updateVelocity( false );
		while( velocityY > 16 << 8 || currentHeight > 0 ) {
			traveledDistance += velocityY >> 8;
			velocityZ -= 5;
			currentHeight += velocityZ;
			if( currentHeight < 0 ) {
				// bounce on surface 1
				currentHeight = 0;
				// Each bounce uses surface 1's friction and bounce divisor, whatever the real lie
				// is.
				velocityY = velocityY * ( surfaceTable[ 1 * 5 ] & 255 ) >> 8;
				velocityZ = -velocityZ / surfaceTable[ 1 * 5 + 3 ];
				continue;
			}
			// air resistance
			velocityY = velocityY * 250 >> 8;
		}
		// round to steps of 5
		return ( ( traveledDistance >> 8 ) + 2 ) / 5 * 5;
	}

	// chance of hitting the ball as intended
	public final int getSuccessChance() {
		byte lie = lieQuality[ gameMode ];
		byte club = clubChoice[ gameMode ];
		// The base chance rises with the club number within each club group; any spin mode halves
		// the remaining miss chance.
		int clubChance;
		if( club <= 4 )
			clubChance = 10 + ( club + 1 );
		else if( club <= 13 )
			clubChance = 25 + ( club + 1 - 5 ) * 3;
		else if( club == 14 )
			clubChance = 60;
		else if( club == 15 )
			clubChance = 70;
		else
			clubChance = 5;
		if( spinMode[ gameMode ] != 0 )
			clubChance = 100 - ( ( 100 - clubChance ) >> 1 );

		// Skills 2 and 3 and the club's second stat raise the base chance through a multiplier out
		// of 256.
		int skill = clubChance * ( 256 + midlet.skillLevels[ 2 ] * 6 + midlet.skillLevels[ 3 ] * 2 + clubStats[ clubType[ gameMode ] * 3 + 1 ] * 3 ) >> 8;
		// Blends lie and skill: a lie of 100 gives 100, and a worse lie mixes in skill^2 / 100.
		// For example, a lie of 80 with skill 50 gives (6400 + 500) / 100 = 69.
		return ( lie * lie + ( 100 - lie ) * ( skill * skill ) / 100 ) / 100;
	}

	// calculate terrain type
	public final void updateLie() {
		// Shifting right by 4 puts the ball in feature units for the bounding-box and polygon
		// tests.
		int x = ballX[ gameMode ] >> 4;
		int y = ballY[ gameMode ] >> 4;
		// outside the course area
		if( x < minX << 4 || y < minY << 4 || x >= maxX << 4 || y >= maxY << 4 )
			lieType = -2;
		else {
			// topmost feature first
			for( int i = features.length - 1, a, b, c; i >= 0; --i ) {
				// bounding box test
				if( x >= features[ i ][ 1 ] && y >= features[ i ][ 2 ] && x <= features[ i ][ 3 ] && y <= features[ i ][ 4 ] ) {
					// even-odd rule
					a = features[ i ].length - 2;

					// Uses the same odd doubled offsets as the fillers, so no vertex y can equal
					// the ball's y. Each edge whose ends straddle it and whose crossing lies right
					// of the ball toggles c.
					b = ( ( features[ i ][ 6 ] - y ) << 1 ) - 1;
					c = 0;
					for( int k = 5, m; k < a; k += 2 ) {
						m = ( ( features[ i ][ k + 3 ] - y ) << 1 ) - 1;

						if( b * m < 0 ) {
							if( b > 0 ) {
								// Cross-multiplying instead of dividing tests whether the crossing
								// lies right of the ball; the edge's direction decides which form
								// keeps the sign correct.
								if( ( ( ( features[ i ][ k ] - x ) << 1 ) - 1 ) * ( b - m ) - b * ( ( features[ i ][ k ] - features[ i ][ k + 2 ] ) << 1 ) > 0 ) {
									c = ( c == 0 ? 1 : 0 );
								}
							} else {
								if( ( ( ( features[ i ][ k + 2 ] - x ) << 1 ) - 1 ) * ( m - b ) - m * ( ( features[ i ][ k + 2 ] - features[ i ][ k ] ) << 1 ) > 0 ) {
									c = ( c == 0 ? 1 : 0 );
								}
							}
						}

						b = m;
					}

					// Features are tested from last to first, so the first hit is the one that
					// wins where features overlap.
					if( c != 0 ) {
						lieType = features[ i ][ 0 ];
						return;
					}
				}
			}
			lieType = 0;
		}
	}

	/**
	 * Records the start and last safe positions and resets the landing state. Spin turns the aim
	 * by a random amount that shrinks with skill 1 and is three times larger for club 16. It then
	 * sets the launch velocity and damps spin.
	 */
	public final void launchBall() {
		startX[ gameMode ] = ballX[ gameMode ];
		startY[ gameMode ] = ballY[ gameMode ];
		lastSafeX[ gameMode ] = ballX[ gameMode ];
		lastSafeY[ gameMode ] = ballY[ gameMode ];

		// set up properties
		lastLie = lieType;
		landed = false;
		topSpin = 0;

		// spin deflects the direction
		aimAngle[ gameMode ] += spin * ( 10 - midlet.skillLevels[ 1 ] ) * randomInt( clubChoice[ gameMode ] == 16 ? 72 : 24 ) >> 10;

		// determine velocity
		updateVelocity( true );

		// reduce spin
		spin = spin * ( 70 * ( 256 + midlet.skillLevels[ 1 ] * 2 + midlet.skillLevels[ 2 ] * 7 + ballStats[ ballType[ gameMode ] * 3 + 1 ] * 2 ) >> 8 ) / 100;
	}

	/**
	 * With shot false it computes the preview velocity used by getClubDistance: no random error,
	 * direction 180, and a power cut for spin modes. With shot true it uses the aim angle,
	 * powerBoost and a failure roll.
	 */
	public final void updateVelocity( boolean shot ) {
		// get power value
		int power = 1300 + ( midlet.skillLevels[ 0 ] * 12 + clubStats[ clubType[ gameMode ] * 3 + 0 ] * 10 + ballStats[ ballType[ gameMode ] * 3 + 0 ] * 8 );
		if( shot ) {
			// For example, a powerBoost of 128 gives 256 - 64 = 192, or 75% power.
			if( powerBoost > 256 )
				power = power * powerBoost >> 8;
			else
				power = power * ( 256 - ( ( 256 - powerBoost ) * ( 256 - powerBoost ) >> 8 ) ) >> 8;
		} else if( spinMode[ gameMode ] == 1 )
			power = power * 244 >> 8;
		else if( spinMode[ gameMode ] == 2 )
			power = power * 228 >> 8;

		// speed and elevation angle from the club
		int speed, elevation;
		if( clubChoice[ gameMode ] != 16 ) {
			// Clubs 0–4 have lofts of 11 + 3c, and their elevation is pulled halfway toward 15.
			// For example, club 0 gives loft 11 and elevation 13. Other clubs are pulled halfway
			// toward 25, and club 16 stays flat.
			if( clubChoice[ gameMode ] <= 4 ) {
				int loft = 11 + clubChoice[ gameMode ] * 3;
				speed = power * 350 * cosDeg( loft * 2 - 5 ) >> 18;
				elevation = 15 + ( loft - 15 >> 1 );
			} else {
				int loft;
				if( clubChoice[ gameMode ] <= 13 )
					loft = clubChoice[ gameMode ] * 4 - 5;
				else
					loft = clubChoice[ gameMode ] * 6 - 32;
				speed = power * 280 * cosDeg( loft + 5 ) >> 18;
				elevation = 25 + ( loft - 25 >> 1 );
			}
		} else {
			elevation = 0;
			speed = power * 200 >> 8;
		}
		// apply spin mode to the elevation
		if( spinMode[ gameMode ] == 1 ) {
			elevation >>= 1;
		} else if( spinMode[ gameMode ] == 2 ) {
			// Spin mode 1 halves the elevation, while mode 2 moves it one eighth of the way toward
			// 50.
			elevation = 50 - ( ( 50 - elevation ) * 7 >> 3 );
		}
		int direction = shot ? aimAngle[ gameMode ] : 180;
		if( shot ) {
			int chance = getSuccessChance();
			if( chance != 100 ) {
				// Overpowering lowers the success chance, and skill 3 lowers the roll. A roll at
				// or above the chance fails, and the miss scales speed and elevation down in
				// proportion to how far the roll passed the chance.
				if( powerBoost > 256 )
					chance = chance * ( 512 - powerBoost ) >> 8;
				int roll = randomInt( 101 ) - midlet.skillLevels[ 3 ] * 2;
				if( roll >= chance ) {
					// failed shot
					speed = speed * ( 120 - roll ) / ( 120 - chance );
					elevation = elevation * ( 150 - roll ) / ( 150 - chance );

					// direction error
					int spread = 16 - ( midlet.skillLevels[ 2 ] * 2 - midlet.skillLevels[ 3 ] >> 1 );
					int error = randomInt( spread * 2 + 1 ) - spread;
					direction += error;

					// spin error
					spin += error >> 1;
				}
			}
		}
		// determine speed from angles
		velocityX = ( speed * sinDeg( direction ) >> 2 ) * cosDeg( elevation ) >> 10;
		velocityY = ( speed * -cosDeg( direction ) >> 2 ) * cosDeg( elevation ) >> 10;
		velocityZ = ( speed * sinDeg( elevation ) >> 10 ) / 3;

		if( shot ) {
			// Real shots keep 2/5 of the horizontal speed and 1/5 of the vertical speed of the
			// preview scale.
			velocityX = ( velocityX << 1 ) / 5;
			velocityY = ( velocityY << 1 ) / 5;
			velocityZ = ( velocityZ << 1 ) / 10;

			// lift the ball over the slope in front of it
			velocityZ += getHeightAt( ballX[ gameMode ] + ( velocityX >> 8 ), ballY[ gameMode ] + ( velocityY >> 8 ) ) - getHeightAt( ballX[ gameMode ], ballY[ gameMode ] );
		}
	}

	/**
	 * Advances the ball by one sub-step for club 16 and two otherwise. It returns false once the
	 * ball stops, leaves the course, drops in the cup or lands in water.
	 */
	public final boolean stepBall() {
		boolean endTick = false;
		int steps = clubChoice[ gameMode ] == 16 ? 1 : 2;
		while( steps-- != 0 && !endTick ) {
			// move ball & apply gravity
			ballX[ gameMode ] += velocityX >> 8;
			ballY[ gameMode ] += velocityY >> 8;
			--velocityZ;
			groundLevel += velocityZ;
			updateLie();

			if( lieType == -2 ) {
				// out of the course
				endTick = true;
				continue;
			}

			int ground = getHeightAt( ballX[ gameMode ], ballY[ gameMode ] );

			// squared distance to the hole
			int holeDistance = goalX - ballX[ gameMode ] >> 4;
			int e = goalY - ballY[ gameMode ] >> 4;
			holeDistance = holeDistance * holeDistance + e * e;

			if( groundLevel >> 1 <= ground ) {
				// *** ball on the ground ***
				groundLevel = ground << 1;
				// On first touchdown, topSpin becomes a roll factor scaled by a per-club
				// percentage and by skills, and a landing sound plays by surface.
				if( !landed ) {
					byte club = clubChoice[ gameMode ];
					int effect;
					if( club <= 4 )
						effect = club * 5;
					else if( club <= 13 )
						effect = 10 + ( club - 5 ) * 5;
					else if( club == 14 )
						effect = 65;
					else if( club == 15 )
						effect = 70;
					else
						effect = 0;
					topSpin = ( ( topSpin << 3 ) * effect * ( 256 + midlet.skillLevels[ 1 ] * 2 + midlet.skillLevels[ 2 ] * 7 + ballStats[ ballType[ gameMode ] * 3 + 1 ] * 2 ) >> 8 ) / 100;
					landed = true;
					if( lieType == 2 || lieType == 0 || lieType == 5 || lieType == 9 )
						midlet.playSound( 3 );
					else if( lieType == 8 || lieType == 1 )
						midlet.playSound( 8 );
				}

				if( holeDistance < 24 ) {
					// at the hole: drop in if slow enough
					if( ( velocityX >> 8 ) * ( velocityX >> 8 ) + ( velocityY >> 8 ) * ( velocityY >> 8 ) < 128 * 128 ) {
						endTick = true;
						ballX[ gameMode ] = goalX;
						ballY[ gameMode ] = goalY;
						midlet.playSound( 2 );
					} else {
						// pull the ball towards the cup
						velocityX = ( velocityX >> 1 ) + ( ( goalX - ballX[ gameMode ] ) << 7 );
						velocityY = ( velocityY >> 1 ) + ( ( goalY - ballY[ gameMode ] ) << 7 );
						velocityZ += randomInt( 2 ) + 1;
					}
				} else if( lieType == 3 ) {
					// water
					endTick = true;
					midlet.playSound( 4 );
				} else {
					// apply friction
					e = surfaceTable[ lieType * 5 + 0 ] & 255;
					// Rain lowers the friction factor by 16, so a wet surface slows the ball more.
					if( weather[ gameMode ] > 0 && e > 16 )
						e -= 16;
					velocityX = velocityX * e >> 8;
					velocityY = velocityY * e >> 8;

					// bounce depends on the slope and the surface type
					e = getHeightAt( ballX[ gameMode ] + ( velocityX >> 8 ), ballY[ gameMode ] + ( velocityY >> 8 ) ) - getHeightAt( ballX[ gameMode ], ballY[ gameMode ] );
					// Vertical speed follows the slope just ahead, plus a rebound divided by the
					// surface's bounce byte.
					velocityZ = e + ( e - velocityZ ) / surfaceTable[ lieType * 5 + 3 ];

					// roll down the slope
					velocityX -= getHeightAt( ballX[ gameMode ] + 128, ballY[ gameMode ] ) - getHeightAt( ballX[ gameMode ] - 128, ballY[ gameMode ] ) << 7;
					velocityY -= getHeightAt( ballX[ gameMode ], ballY[ gameMode ] + 128 ) - getHeightAt( ballX[ gameMode ], ballY[ gameMode ] - 128 ) << 7;
					if( topSpin != 0 ) {
						ballX[ gameMode ] += velocityX * topSpin >> 12;
						ballY[ gameMode ] += velocityY * topSpin >> 12;
					}
				}

				// The ball stops when both velocity components are inside ±16 << 8.
				if( velocityX > -( 16 << 8 ) && velocityX < 16 << 8 && velocityY > -( 16 << 8 ) && velocityY < 16 << 8 )
					endTick = true;
			} else {
				// *** ball in the air ***
				// air resistance
				velocityX = velocityX * 250 >> 8;
				velocityY = velocityY * 250 >> 8;

				// wind
				int push = windData[ gameMode << 1 ] * ( ( ( groundLevel >> 6 ) + 128 ) * ( 256 - ballStats[ ballType[ gameMode ] * 3 + 1 ] * 32 ) >> 8 );
				velocityX += sinDeg( windData[ ( gameMode << 1 ) + 1 ] << 2 ) * push >> 13;
				velocityY -= cosDeg( windData[ ( gameMode << 1 ) + 1 ] << 2 ) * push >> 13;

				if( spin != 0 ) {
					// Rotates the velocity by an angle of about 3 * spin / 8192 radians per
					// sub-step.
					int nx = velocityX - ( 3 * spin * velocityY >> 13 );
					int ny = velocityY + ( 3 * spin * velocityX >> 13 );
					velocityX = nx;
					velocityY = ny;
				}
				// height above ground
				e = ( groundLevel >> 1 ) - ground;
				// Near the pin and low, the ball is pushed away from the cup and a flag sound
				// plays.
				if( holeDistance < 5 && e < 50 ) {
					// hit the flag
					velocityX -= goalX - ballX[ gameMode ] << 8;
					velocityY -= goalY - ballY[ gameMode ] << 8;
					velocityZ -= randomInt( 8 );
					midlet.playSound( 0 );
				} else if( lieType == 5 && e < 160 ) {
					// Low over type 5, with chance 1 in 32 + skill 3, the ball is knocked in a
					// random direction at half speed; otherwise it is slowed and jittered when
					// above 32.
					if( randomInt( 32 + midlet.skillLevels[ 3 ] ) == 16 ) {
						// bounce off in a random direction
						int speed = isqrt( ( velocityX >> 8 ) * ( velocityX >> 8 ) + ( velocityY >> 8 ) * ( velocityY >> 8 ) ) >> 1;
						int angle = randomInt( 360 );
						velocityX = speed * cosDeg( angle ) >> 2;
						velocityY = speed * sinDeg( angle ) >> 2;
						velocityZ -= 8 + randomInt( 16 );
						midlet.playSound( 1 );
					} else if( e > 32 ) {
						velocityX = ( velocityX * 240 >> 8 ) + ( randomInt( 9 ) - 4 << 8 );
						velocityY = ( velocityY * 240 >> 8 ) + ( randomInt( 9 ) - 4 << 8 );
						velocityZ -= randomInt( 2 );
					}
				} else if( lieType == 9 && e < 40 ) {
					velocityX = ( velocityX * 240 >> 8 ) + ( randomInt( 33 ) - 16 << 8 );
					velocityY = ( velocityY * 240 >> 8 ) + ( randomInt( 33 ) - 16 << 8 );
					velocityZ -= randomInt( 4 );
				}
			}
			// store good position
			if( lieType != 3 ) {
				lastSafeX[ gameMode ] = ballX[ gameMode ];
				lastSafeY[ gameMode ] = ballY[ gameMode ];
			}
		}
		if( endTick && lieType != -2 ) {
			lastAim = -100000;
			// lie quality for the next shot
			if( lieType != 3 ) {
				// Draws the next lie between surface bytes 1 and 2. For example, with 60 and 90
				// and a draw of 128 it gives 75. Rain then cuts any value below 100 to 224 / 256
				// of itself.
				lieQuality[ gameMode ] = ( byte ) ( surfaceTable[ lieType * 5 + 1 ] + ( ( surfaceTable[ lieType * 5 + 2 ] - surfaceTable[ lieType * 5 + 1 ] ) * randomInt( 256 ) >> 8 ) );
				if( weather[ gameMode ] > 0 && lieQuality[ gameMode ] != 100 )
					lieQuality[ gameMode ] = ( byte ) ( lieQuality[ gameMode ] * 224 >> 8 );
			}
		}
		return !endTick;
	}

	// integer square root
	public static int isqrt( int x ) {
		// Newton's iteration that stops once the estimate stops falling. For example, 10 gives 5,
		// then 3, then stops at 3. Input of zero or less is returned unchanged.
		int a, n = x;
		if( n > 0 )
			do {
				a = n;
				n = x / a;
				n = ( ( a + n ) >> 1 );
			} while( n < a && n > 0 );
		return n;
	}

	// vector direction in degrees
	public final int vectorToAngle( int x, int y ) {
		// Returns degrees with 0 along negative y and 90 along positive x. The vector is first
		// brought to a magnitude of 2048 to 4096 so the integer maths keeps its precision.
		if( x == 0 && y == 0 )
			return 0;

		// scale up small vectors
		while( x < 2048 && y < 2048 && x > -2048 && y > -2048 ) {
			x <<= 1;
			y <<= 1;
		}

		// scale down big vectors
		while( x > ( 1 << 12 ) || y > ( 1 << 12 ) || x < -( 1 << 12 ) || y < -( 1 << 12 ) ) {
			x >>= 1;
			y >>= 1;
		}

		int lx = ( x > 0 ? x : -x );
		int ly = ( y > 0 ? y : -y );
		int phi = ( ly > lx ? 0 : -90 );
		// t is the minor axis's share of the length times 1024, which is the sine of the offset
		// from the nearer axis.
		int t = ( ( ly > lx ? x : y ) << 10 ) / isqrt( x * x + y * y );
		if( ly > lx ) {
			if( y > 0 )
				phi += 180;
			else
				t = -t;
		} else {
			if( x > 0 )
				phi += 180;
			else
				t = -t;
		}
		// t + t^3 / 6 approximates the arcsine in radians scaled by 1024, and multiplying by 8 /
		// 143 converts that to degrees.
		return phi + ( ly > lx ? -1 : 1 ) * ( t + ( ( t * ( t * t >> 8 ) >> 10 ) * 171 >> 12 ) << 3 ) / 143;
	}

	// sine of degrees, scaled by 1024
	public final int sinDeg( int deg ) {
		while( deg > 180 ) deg -= 360;
		while( deg < -180 ) deg += 360;

		// Folds the angle into -45..45 using identities, so the series below stays accurate.
		if( deg > 135 )
			return sinDeg( 180 - deg );
		if( deg > 45 )
			return cosDeg( deg - 90 );
		if( deg < -135 )
			return -sinDeg( deg + 180 );
		if( deg < -45 )
			return -cosDeg( deg + 90 );

		// deg * 143 / 8 converts to radians scaled by 1024. A series up to r^7 follows. For
		// example, 30 degrees gives r = 536 and a result of 512.
		int r = deg * 143 >> 3;
		int t3 = ( r * r >> 11 ) * r / 3 >> 10;
		int t5 = ( t3 * r >> 12 ) * r / 5 >> 10;
		return r - t3 + t5 - ( ( t5 * r / 6 >> 10 ) * r / 7 >> 10 );
	}

	// cosine of degrees, scaled by 1024
	public final int cosDeg( int deg ) {
		while( deg > 180 ) deg -= 360;
		while( deg < -180 ) deg += 360;

		// Folds the angle the same way as sinDeg, then sums the series up to r^6, with 1024
		// standing for 1.
		if( deg > 135 )
			return -cosDeg( 180 - deg );
		if( deg > 45 )
			return sinDeg( 90 - deg );
		if( deg < -135 )
			return -cosDeg( deg + 180 );
		if( deg < -45 )
			return sinDeg( 90 + deg );

		int r = deg * 143 >> 3;
		int t2 = r * r >> 11;
		int t4 = ( t2 * r / 3 >> 10 ) * r >> 12;
		return 1024 - t2 + t4 - ( ( t4 * r / 5 >> 10 ) * r / 6 >> 10 );
	}

	public final int randomInt( int max ) {
		// The mask makes the value non-negative before taking %, so results are 0 to max - 1. max
		// must be at least 1, since % by 0 throws.
		return ( random.nextInt() & 0xffffff ) % max;
	}

	/**
	 * The midlet draws the screen, and then the bottom 16 rows become a soft-key bar split at x =
	 * 64.
	 */
	public final void paint( Graphics g ) {
		midlet.drawScreen( g );

		// soft key bar
		g.setClip( 0, 112, 128, 16 );
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 112, 128, 16 );
		g.setColor( 0 );
		g.drawLine( 0, 112, 128, 112 );
		g.drawLine( 64, 112, 64, 128 );
		if( leftLabel != null )
			leftLabel.paint( g, 0, 112 + ( 16 - midlet.font.getHeight() >> 1 ), 64 );
		if( rightLabel != null )
			rightLabel.paint( g, 64, 112 + ( 16 - midlet.font.getHeight() >> 1 ), 64 );
	}

	/**
	 * A buffered press sets midlet.keyPressed and clears the press flag. A release clears the key
	 * on the following update, so a tap pressed and released between updates stays down for
	 * exactly one update. The method then picks the soft-key labels for the current screen and
	 * repaints.
	 */
	public final void updateMenus() {
		// turn the key events into the key state
		for( int i = 0; i < 12; ++i ) {
			if( keyPressedFlag[ i ] ) {
				keyPressedFlag[ i ] = false;
				midlet.keyPressed[ i ] = true;
			} else if( keyReleasedFlag[ i ] )
				midlet.keyPressed[ i ] = false;
		}

		// Labels are text indices passed to getText, and -1 hides a label.
		switch( midlet.screenId ) {
			case 0:
			case 9:
			case 12:
			case 20:
				setSoftLabels( -1, -1 );
				break;
			case 1:
			case 15:
			case 24:
			case 26:
			case 27:
			case 36:
			case 38:
				setSoftLabels( -1, 95 );
				break;
			case 3:
			case 10:
				setSoftLabels( 96, 95 );
				break;
			case 4:
				setSoftLabels( 8, 155 );
				break;
			case 14:
			case 21:
			case 28:
			case 34:
				setSoftLabels( 8, -1 );
				break;
			case 16:
				setSoftLabels( 88, 89 );
				break;
			case 17:
			case 18:
			case 23:
			case 29:
				setSoftLabels( 64, 63 );
				break;
			case 19:
				setSoftLabels( -1, midlet.stateTicks > 7 ? 95 : -1 );
				break;
			case 31:
			case 32:
				if( midlet.layout[ 0 ][ 21 ] == 0 ) {
					int offset = midlet.layout[ 0 ][ 22 ] >> 8;
					int right = -1;
					switch( midlet.screenId ) {
						case 31:
							// The right label appears only for an entry other than the current
							// one, with text 120 if its bit in the bought mask is set and 119
							// otherwise.
							if( midlet.ballIndex != offset ) {
								if( ( midlet.ballsBought & 1 << offset ) != 0 )
									right = 120;
								else
									right = 119;
							}
							break;
						case 32:
							if( midlet.clubIndex != offset ) {
								if( ( midlet.clubsBought & 1 << offset ) != 0 )
									right = 120;
								else
									right = 119;
							}
							break;
						default:
							break;
					}
					setSoftLabels( 8, right );
					break;
				}
				setSoftLabels( 8, -1 );
				break;
			case 33:
				if( midlet.layout[ 0 ][ 41 ] == 0 && ( midlet.holesBought & 1 << ( midlet.layout[ 0 ][ 42 ] >> 8 ) ) == 0 ) {
					setSoftLabels( 8, 119 );
					break;
				}
				setSoftLabels( 8, -1 );
				break;
			case 39:
				if( midlet.layout[ 0 ][ 21 ] == 0 ) {
					int left = -1;
					int right = -1;
					int offset = midlet.layout[ 0 ][ 22 ] >> 8;
					// The left label appears once the selected skill differs from its saved value.
					// The right label shows 95 when no points are left, or 133 while the skill is
					// below 9.
					if( midlet.skillLevels[ offset ] != midlet.savedSkillLevels[ offset ] )
						left = 134;
					if( midlet.skillPoints == 0 )
						right = 95;
					else if( midlet.skillLevels[ offset ] != 9 )
						right = 133;
					setSoftLabels( left, right );
					break;
				}
				setSoftLabels( -1, -1 );
				break;
			default:
				if( midlet.screenId >= 43 ) {
					setSoftLabels( 8, 92 );
					break;
				}
				setSoftLabels( 8, 95 );
				break;
		}

		repaint();
	}

	public final void setSoftLabels( int leftSoft, int rightSoft ) {
		// Labels are rebuilt only when a command changes, so repeated calls from updateMenus cost
		// nothing.
		if( leftSoft == leftCommand && rightSoft == rightCommand )
			return;

		if( leftLabel != null ) {
			leftLabel = null;
			leftCommand = -1;
		}
		if( rightLabel != null ) {
			rightLabel = null;
			rightCommand = -1;
		}

		if( leftSoft != -1 )
			leftLabel = midlet.createText( -1, -1, midlet.getText( leftSoft ), 64, 0, 0 );
		leftCommand = leftSoft;
		if( rightSoft != -1 )
			rightLabel = midlet.createText( -1, -1, midlet.getText( rightSoft ), 64, 0, 0 );
		rightCommand = rightSoft;
	}

	public final void handleKey( int key, boolean pressed ) {
		// get key index from code
		int keyValue = -1;

		// Digit keys map to 0–9, so 2, 4, 5, 6 and 8 share indices with the up, left, fire, right
		// and down game actions and act as those keys.
		if( key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 )
			keyValue = key - Canvas.KEY_NUM0;
		else if( key == Canvas.KEY_STAR )
			keyValue = 11;
		else if( key == Canvas.KEY_POUND )
			keyValue = 10;
		// left soft key
		else if( key == -6 ) {
			// The soft-key flags are only set here, never cleared.
			if( pressed )
				leftSoftPressed = true;
		}
		// right soft key
		else if( key == -7 ) {
			if( pressed )
				rightSoftPressed = true;
		}
		else {
			int gameAction = getGameAction( key );
			if( gameAction == Canvas.UP )
				keyValue = 2;
			else if( gameAction == Canvas.LEFT )
				keyValue = 4;
			else if( gameAction == Canvas.RIGHT )
				keyValue = 6;
			else if( gameAction == Canvas.DOWN )
				keyValue = 8;
			else if( gameAction == Canvas.FIRE )
				keyValue = 5;
		}

		if( keyValue != -1 ) {
			// A press raises the sticky press flag and a release raises the release flag;
			// updateMenus turns both into key state.
			keyReleasedFlag[ keyValue ] = !pressed;
			if( pressed )
				keyPressedFlag[ keyValue ] = true;
		}
	}

	public final void keyPressed( int key ) {
		handleKey( key, true );
	}

	public final void keyReleased( int key ) {
		handleKey( key, false );
	}

	public final void hideNotify() {
		// Saves the game whenever the canvas is hidden.
		midlet.saveGame();
	}

}
