package com.lanteza.util;

/**
 * Holds a value that may not have been set yet.
 */
public class Unitialized<T>
{
	private T value = null;
	
	/**
	 * Construct unitialized object 
	 */
	public Unitialized() 
	{
		this.value = null;
	}
	
	/**
	 * Construct unitialized object  
	 * @param value value to set for the unitialized object
	 */
	public Unitialized(T value) 
	{
		this.value = value;
	}
	
	/**
	 * Set the value of the unitialized object
	 * @param value value to set for the unitialized object
	 */
	public void set(T value)
	{
		this.value = value;
	}
	
	/**
	 * Get value from the unitialized object. If the object has not been initialized return the default value.
	 * @param defaultValue value to be returned if no value is set
	 * @return the value, or defaultValue if no value is set
	 */
	public T get(T defaultValue)
	{
		if (this.value == null)
			return defaultValue;
		return value;
	}

	/**
	 * Convert object to string format
	 */
	@Override
	public String toString()
	{
		if (this.value == null)
			return JSON.getChars("",90 - 36);
        return value.getClass().toString() + JSON.getChars("",1024/234) + value.toString();
    }
}
