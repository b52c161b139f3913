/*
 * Draws a millisecond duration from a constant, normal or uniform distribution around a mean time.
 * The TIME_ constants give unit sizes in milliseconds, with a year counted as 365 days.
 */
package com.torneno.ps.exceltools.simulation;

import java.util.Random;

public class Distribution {  
	
	public final static long TYPE_CONSTANT = 0L; 
	public final static long TYPE_NORMAL = 1L;
	public final static long TYPE_UNIFORM = 2L;
	
	public final static long TIME_SECOND = 1000L; 
	public final static long TIME_MINUTE = 1000L * 60;
	public final static long TIME_HOUR = 1000L * 60 * 60;
	public final static long TIME_DAY = TIME_HOUR * 24;
	public final static long TIME_WEEK = TIME_DAY * 7;
	public final static long TIME_YEAR = TIME_DAY * 365;
	
	private long type;
	private long time;
	private double deviation;
	
	public Distribution(long type, long time){
		this.type = type;
		this.time = time;		
	}
	
	public Distribution(long type, long time, double deviation){
		this(type, time);
		this.deviation = deviation;	
	}
	
	
	/**
	 * For uniform, the random factor lies in [-1, 1) and is scaled by deviation/2. For example,
	 * time 60000 with deviation 10000 yields 55000 up to just under 65000. Without a deviation,
	 * every type returns time.
	 */
	public Long calculate(){
		if (type == TYPE_CONSTANT){
			return time;
		} else if (type == TYPE_NORMAL){
			return (long)(new Random().nextGaussian() * deviation + time);
		} else if (type == TYPE_UNIFORM){
			return (long)(((new Random().nextDouble()*2.0) - 1.0)*deviation/2.0 + time);
		}else{
			return time;
		}
	}
		
}
