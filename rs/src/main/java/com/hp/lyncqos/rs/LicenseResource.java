/*
 * Exposes two GET endpoints under "license", "usercount" and "licenseqty". Each asks the licensing
 * service for a count and returns it as the decimal text of the number.
 */
package com.hp.lyncqos.rs;

import com.hp.lyncqos.api.VegaLicensingService;
import com.hp.sdn.rs.misc.ControllerResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("license")
public class LicenseResource extends ControllerResource
{
	@GET
	@Path("usercount")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserCount() {
		VegaLicensingService licSvc = get(VegaLicensingService.class);
		Integer usercount = licSvc.getConcurrentUsers();
		// Joining the Integer with "" gives its text, so 25 becomes "25"; a null count would be
		// written as the text "null".
		return ok(usercount + "").status(200).build();
	}
	
	@GET
	@Path("licenseqty")
	@Produces(MediaType.TEXT_PLAIN)
	public Response licenseQty() {
		VegaLicensingService licSvc = get(VegaLicensingService.class);
		Integer licQty = licSvc.getTotalLicensedUsers();
		return ok(licQty + "").status(200).build();
	}
	
}
