/*
 * Mutable result of a REST method call. It records whether the call succeeded, the location and ID
 * of a newly created resource, the kind of post result, an HttpError and any custom payload. Every
 * field starts at its Java default, false or null, until a setter runs.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

public class MethodResult implements Serializable{
	private static final long serialVersionUID = 1L;
	private boolean isSucceed;
	private String newResourceLocation;
	private String newResourceID;
    private PostResultType postResultType;
	private HttpError error;
	/**
	 * This field is typed only as Object, so serializing a MethodResult fails at run time if the
	 * value placed here is not itself serializable.
	 */
	private Object customResult;
	
	public Object getCustomResult() {
		return this.customResult;
	}

	public void setCustomResult(Object customResult) {
		this.customResult = customResult;
	}

	public MethodResult() {
    }

    public PostResultType getPostResultType() {
        return this.postResultType;
    }

    public void setPostResultType(PostResultType postResultType) {
        this.postResultType = postResultType;
    }

    public boolean isSucceed() {
        return this.isSucceed;
    }

    public void setSucceed(boolean isSucceed) {
        this.isSucceed = isSucceed;
    }

    public String getNewResourceLocation() {
        return this.newResourceLocation;
    }

    public void setNewResourceLocation(String newResourceLocation) {
        this.newResourceLocation = newResourceLocation;
    }

    public HttpError getError() {
        return this.error;
    }

    public void setError(HttpError error) {
        this.error = error;
    }
    
    public String getNewResourceID() {
    	return this.newResourceID;
    }
    
	public void setNewResourceID(String newResourceID) {
		this.newResourceID = newResourceID;
	}    
}
