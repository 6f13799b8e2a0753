/*
 * Serves best-effort reason records for a time window as JSON under the beReasons path. The
 * handler fetches BestEffortInfo entries from BEReasonsService for the requested start and end
 * times. When both times are omitted or zero, it uses the last two days instead. Each entry is
 * written as an object in the beReasons array.
 */
package com.hp.lyncqos.ui.rs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.lyncqos.api.BEReasonsService;
import com.hp.lyncqos.model.dto.BestEffortInfo;
import com.hp.sdn.rs.misc.ControllerResource;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * REST API for retrieving best efforts reason
 */

@Path( "beReasons" )
public class BestEffortsReasonResource extends ControllerResource
{

    private static final Logger LOGGER = LoggerFactory.getLogger(BestEffortsReasonResource.class);
    private static final String ID = "id";
    private static final String BE_REASONS = "beReasons";
    private static final String LYNC_BE_DPID_KEY = "beDpIdKey";
    private static final String LYNC_BE_REASON_KEY = "beReasonKey";
    private static final String LYNC_BE_COUNT_KEY = "beCountKey";
    /**
     * Equals 2 × 24 × 60 × 60 × 1000 milliseconds, the length of the default window.
     */
    private static final long TIME_DURATION_FOR_2_DAYS = 172800000;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBEReasons(@DefaultValue("0") @QueryParam("endTime") Long endTime, @DefaultValue("0") @QueryParam("startTime") Long startTime) throws Exception
    {
        LOGGER.info( "REST API: Get BE Reasons" );
        BEReasonsService beReasonsService = get(BEReasonsService.class);
        List<BestEffortInfo> list = null;
        // The window is replaced only when both bounds are zero or both are null; a single zero
        // bound is passed to the service as given. At a current time of 1,000,000,000,000 ms, the
        // window runs from 999,827,200,000 to 1,000,000,000,000.
        if( (startTime == null && endTime == null) || (startTime == 0 && endTime == 0 )){
        	endTime = System.currentTimeMillis();
        	startTime = endTime - TIME_DURATION_FOR_2_DAYS;
        }
        list = beReasonsService.getBestEffortInfo(startTime, endTime);
        // A null result gives 200 with no body, while an empty list gives {"beReasons":[]}.
        if( null == list )
        {
            return ok().build();
        }
        //Generate json array
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode nodes = mapper.createArrayNode();

        for (int i = 0; i < list.size(); i++)
        {
            ObjectNode node = mapper.createObjectNode();
            BestEffortInfo info = list.get(i);
            // The id joins the dpid with the entry's list position, so entries sharing a dpid
            // still get different ids; dpid 5 at index 2 gives "5:2".
            node.put(ID, ""+ info.getDpid()+":"+i);
            node.put(LYNC_BE_DPID_KEY, info.getDpid());
            node.put(LYNC_BE_REASON_KEY, info.getReason());
            node.put(LYNC_BE_COUNT_KEY, info.getCount());
            nodes.add(node);
        }
        root.put(BE_REASONS, nodes);
        return ok( root.toString() ).build();
    }
}
