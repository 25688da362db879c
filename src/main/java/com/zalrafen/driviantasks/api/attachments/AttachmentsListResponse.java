/*
 * Carries the attachments of a server list reply, mapped by Gson into the exposed results field.
 */
package com.zalrafen.driviantasks.api.attachments;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.ListResponse;

import java.util.List;

public class AttachmentsListResponse extends ListResponse{

	@Expose
	private List<Attachment> results;

	public List<Attachment> getResults(){
		return results;
	}

}
