package com.torrerio.android.maps;

import java.util.ArrayList;
import java.util.List;

class ServiceResponse {
	public class Info
	{
		public class Copyright
		{
			public String text;
			public String imageUrl;
			public String imageAltText;
		}

		public Copyright copyright;
		public List messages = new ArrayList();
		/**
		 * Stays -1 until a status code is assigned.
		 */
		public int statusCode = -1;
	}
}
