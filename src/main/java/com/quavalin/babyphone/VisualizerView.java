/*
 * Custom View that draws a row of level values as a polyline inside its bounds inset by PADDING
 * pixels, with a bottom-to-top gradient and a dot on the first point. Callers push a new array
 * through updateData, which schedules a redraw. Values are read as percentages, 0 at the bottom
 * edge and 100 at the top.
 */
package com.quavalin.babyphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class VisualizerView extends View
{
	static final String TAG = "BabyPhone" + VisualizerView.class.getSimpleName() ;

	static final int PADDING = 4 ;

	private Rect mRect = new Rect() ;
	private Paint mPaint = new Paint() ;
	private ArrayList<Integer> mColors = null ;

	private short[] mAudioData ;
	private float[] mPoints ;

	public VisualizerView( Context context )
	{
		super( context ) ;
		init() ;
	}

	public VisualizerView( Context context, AttributeSet attrs )
	{
		super( context, attrs ) ;
		init() ;
	}

	public VisualizerView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle ) ;
		init() ;
	}


	private void init()
	{
		mAudioData = null ;

		mPaint.setStrokeWidth( 2.5f ) ;
		mPaint.setAntiAlias( true ) ;
	}
	

	public void setColors( ArrayList<Integer> colors )
	{
		mColors = colors ;
	}

	public void updateData( short[] data )
	{
		mAudioData = data ;
		invalidate() ;
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas ) ;

		if( mAudioData != null )
		{
			// The point buffer is reused and only grows; each segment takes four floats, x and y
			// of both ends.
			if( mPoints == null || mPoints.length < mAudioData.length * 4 )
				mPoints = new float[ mAudioData.length * 4 ] ;

			mRect.set( 0 + PADDING, 0 + PADDING, getWidth() - PADDING, getHeight() - PADDING ) ;

			Shader shader = new LinearGradient(
					0,
					mRect.height(),
					0,
					0,
					getResources().getColor( R.color.primary100 ),
					getResources().getColor( R.color.red ),
					Shader.TileMode.CLAMP ) ;
			mPaint.setShader( shader ) ;

			for( int i = 0 ; i < mAudioData.length - 1 ; i ++ )
			{
				try
				{
					// A colour list is used only when it holds exactly 100 entries; the sample is
					// clamped into 0..99 to index it.
					if( mColors != null && mColors.size()
							== 100 )
						mPaint.setColor( mColors.get( Math.max( 0, Math.min( mAudioData[ i ], 100 - 1 ) ) ) ) ;
				} catch( Throwable t )
				{
					Log.e( TAG, "Visualizer data=" + mAudioData[ i ] + ", error: " + t.toString() ) ;
					t.printStackTrace() ;
				}
				// Integer arithmetic spreads the samples over the width: with width 200 and 5
				// samples, point 1 lands at 200*1/4 + 4 + 1 = 55.
				mPoints[ i * 4 ] = ( mRect.width() * i ) / ( mAudioData.length - 1 ) + PADDING + 1 ;
				// Value 0 maps to the bottom of the rectangle and 100 to its top.
				mPoints[ i * 4 + 1 ] = mRect.height() - ( mRect.height() * mAudioData[ i ] ) / 100 + PADDING + 1 ;
				mPoints[ i * 4 + 2 ] = ( mRect.width() * ( i + 1 ) ) / ( mAudioData.length - 1 ) + PADDING + 1 ;
				mPoints[ i * 4 + 3 ] = mRect.height() - ( mRect.height() * mAudioData[ i + 1 ] ) / 100 + PADDING + 1 ;

				if( i == 0 )
					canvas.drawCircle( mPoints[ 0 ], mPoints[ 1 ], 4, mPaint ) ;
			}
			
			// All segments go out in a single call once every point is filled.
			canvas.drawLines( mPoints, 0, ( mAudioData.length - 1 ) * 4, mPaint ) ;
		}
	}

}
