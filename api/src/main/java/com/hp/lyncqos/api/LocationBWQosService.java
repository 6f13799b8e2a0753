package com.hp.lyncqos.api;

import com.hp.lyncqos.model.dto.BandwidthTemplateDTO;
import com.hp.lyncqos.model.dto.DscpDTO;
import com.hp.lyncqos.model.dto.SessionMediaType;
import com.hp.lyncqos.model.dto.SubnetListDTO;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * Interface to manage the locations. It enables get / set CRUD functionalities
 *
 */
public interface LocationBWQosService {

    /**
     * Get the locations configured
     * @return - the configured list of locations
     */
    public List<SubnetListDTO> getAllSubnetList() throws Exception;

    /**
     * Create the location with IP range and the corresponding name
     * @param sslDTO - pass the subnet list name and the corresponding IP range
     * @return - the created subnet list
     */
    public SubnetListDTO addSubnetList(SubnetListDTO sslDTO) throws Exception;
    
    /**
     * Update the location name with IP range for the pre configured location
     * @param sslDTO- pass the subnet list name and the corresponding IP range
     * @return - the updated subnet list
     */
    public SubnetListDTO updateSubnetList(SubnetListDTO sslDTO) throws Exception;
    
    /**
     * To delete the location present in UI
     * @param subNetListNameToDelete - name of the location to be deleted
     */
    public void deleteSubnetList(String subNetListNameToDelete) throws Exception;

    /**
     *
     * @param name - name of subnet list to be retrieved
     * @return - the subnet list matching the name
     */
    public SubnetListDTO getSubnetListByName(String name);

    /**
     * Get the matched subnetList for the IP address
     * @param ipaddress - ip address of the registrar
     * @return - the matched subnet list
     */
    public String getSubnetListNameByIP(IpAddress ipaddress);

    /**
     * Returns the whole location DTO, whereas getSubnetListNameByIP returns only its name.
     */
    public SubnetListDTO getSubnetListByIP(IpAddress ipaddress);
    
    /**
     * The DSCP value for the media type comes from the location that contains ipaddress.
     */
    DscpDTO findDscpFromSubnetList(SessionMediaType mediaType, IpAddress ipaddress);
    
    
    public List<BandwidthTemplateDTO> getAllBandwidthTemplates();
        
    public BandwidthTemplateDTO addBandwidthTemplateConfiguration(BandwidthTemplateDTO bandwidthTemplateDTO) throws Exception;
    
    public BandwidthTemplateDTO updateBandwidthTemplateConfiguration(BandwidthTemplateDTO bandwidthTemplateDTO) throws Exception;
    
    public void deleteBandwidthTemplate(String bandwidthTemplateName) throws Exception;

    List<String> getAllBandwidthTemplateNames();

    BandwidthTemplateDTO getBandwidthTemplateByName(String templateName);
    
    /**
     * Template lookups by a member IP or by location name; each resolves to the template of one
     * location.
     */
    BandwidthTemplateDTO getBandWidthTemplate(IpAddress ip);

    BandwidthTemplateDTO getBandWidthTemplate(String subnetListName);
    
    /**
     * Registered listeners receive LocationBWTemplatesChangeEvent. Pair each register with an
     * unregister so removed listeners are not kept.
     */
    public void registerForSubnetListBWTemplateChangeListener( LocationBWTemplatesChangeListener listener );
    
    public void unRegisterForSubnetListBWTemplateChangeListener( LocationBWTemplatesChangeListener listener );
    
    /**
     * These listeners receive location add, delete and modify callbacks; pair register with
     * unregister here as well.
     */
    public void registerLocationChangeListener(LocationChangeListener locationChangeListener);

    public void unRegisterLocationChangeListener( LocationChangeListener locationChangeListener );
    
    /**
     * Membership test only. Use getSubnetListByIP when the matching location itself is needed.
     */
    public boolean isIpPresentInAnyLocation(IpAddress ip);
}
