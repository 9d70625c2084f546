/*
 * Animates the map rotation toward a target angle over a duration, 900 ms when none was set.
 * onStart captures the starting angle and time. Each onUpdate moves currentAngle by the elapsed
 * fraction of the remaining difference, going the shorter way round, and sets the result on the
 * map view.
 */
package com.torrerio.android.maps;

class RotateAnimator extends Animator
{
	private float targetAngle = 0;
	private float currentAngle = 0;
	private float delta = 0;
	private long startTime = 0;
	
	public RotateAnimator(MapView mapView, float targetRotation)
	{
		this(mapView);
		this.targetAngle = targetRotation;
	}
	
	public RotateAnimator(MapView mapView)
	{
		super(mapView);
	}
	
	@Override
	public void onStart()
	{
		if( this.getDuration() == 0 )
			this.setDuration( 900 );
		
		currentAngle = mapView.getMapRotation();
		// Java's % keeps the sign, so a target of -30 stays -30 and 370 becomes 10.
		targetAngle %= 360.0f;
		
		startTime = System.currentTimeMillis();
		UsageTracker.track( 31 );

	}

	@Override
	public boolean onUpdate()
	{
		long diff = System.currentTimeMillis() - startTime;
		// Once the duration has passed while still 0.01 degree or more away, diff is clamped so
		// the fraction is 1 and this frame lands on the target.
		if( diff >= getDuration() && Math.abs( currentAngle - targetAngle ) >= 0.01 )
			diff = getDuration();
		
		if( currentAngle == targetAngle )
			return false;
		
		if(diff > getDuration())
			return false;
		
		delta = targetAngle - currentAngle;
		// Takes the shorter way round. From 350 to 10: delta becomes 20, and 350 + 20 = 370 wraps to
		// 10. From 10 to 350: delta becomes -20, and current becomes 370, then 350.
		if( Math.abs( delta ) > 180 )
		{
			delta = 360 - Math.abs( delta );
			if( targetAngle > currentAngle )
			{
				delta *= -1.0f;
				currentAngle += 360;
			}
		}

		currentAngle = currentAngle + ( diff * 1.0f / getDuration() ) * delta;
		currentAngle %= 360.0f;
		
		mapView.setMapRotation( currentAngle );
		UsageTracker.track( 32 );
		return true;
	}

	@Override
	public void onFinish()
	{
		UsageTracker.track( 33 );
	}
}
