/*
 * Base class for frame-driven map animations. A caller invokes update repeatedly: it runs onStart
 * once, then onUpdate until onUpdate returns false or the animator is stopped, then onFinish, the
 * end callback posted to the map view, and the end message. reset clears the flags and end hooks
 * so the same instance can run again.
 */
package com.torrerio.android.maps;

import android.os.Message;

abstract class Animator
{
	protected Message endMessage;
	protected MapView mapView;
	protected boolean running = true;
	private boolean cancelled;
	private int duration;
	protected Runnable endCallback;
	protected boolean started = false;
	
	
	public Animator( MapView mapView )
	{
		this.mapView = mapView;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}
	
	public void setEndCallback( Runnable runnable )
	{
		endCallback = runnable;
	}
	
	public void setEndMessage( Message message )
	{
		endMessage = message;
	}
	
	public void reset()
	{
		this.running = true;
		this.endMessage = null;
		this.cancelled = false;
		this.endCallback = null;
		started = false;
	}
	
	public void stop()
	{
		this.running = false;
	}
	
	public void cancel( boolean callEndMessage )
	{
		cancelled = true;
		stop();
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
	
	abstract void onStart();
	abstract boolean onUpdate();
	abstract void onFinish();
	
	/**
	 * Returns true while the animation continues. On the final call it returns false after
	 * clearing started, so a later update begins again with onStart.
	 */
	public boolean update()
	{
		if( !started )
		{
			started = true;
			onStart();
		}
		
		if( running )
		{
			if( onUpdate() )
				return true;
		}
		
		// A plain stop skips onFinish, while cancel still runs it because it sets cancelled.
		if( running || cancelled )
			onFinish();
		
		started = false;
		running = false;
		
		if( endCallback != null )
			mapView.post( endCallback );
		
		if( endMessage != null && endMessage.getTarget() != null )
			endMessage.sendToTarget();
		
		return false;
	}
}
