package com.ibm.micro.bridge;

import com.ibm.micro.bridge.connection.SourceBridgeConnection;
import com.ibm.micro.bridge.connection.TargetBridgeConnection;
import com.ibm.micro.bridge.handler.SourceProtocolHandler;
import com.ibm.micro.bridge.handler.TargetProtocolHandler;
import com.ibm.micro.bridge.registry.TransformationRegistry;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Represents a route through the bridge where messages are transfered between the source 
 * protocol handler and the target protocol handler while being transformed as necessary. 
 *
 */
public class Route implements TransformMessageHandler
{
    private SourceBridgeConnection sourceConnection;
    private TargetBridgeConnection targetConnection;
    private ArrayList sourceResourceList;
    private ArrayList transformationList;
    private Properties routeProperties;
    private String defaultResourceName;
    private String routeName;
    private int routeIndex;
    
    private TransformationFactoryListener transformationFactoryListener = null;
    private SourceProtocolHandler sourceHandler = null;
    private TargetProtocolHandler targetHandler = null;
    
    /**
     * Route properties 
     */
    public static final String PROPERTY_DEFAULT_RESOURCE_NAME = "target.resource.name";
    public static final String ROUTE_NAME = "route.name";
    
    /**
     * Construct a route from the set of properites passed.
     * 
     * @param theRouteProperties the route properties
     * @param routeIndex the route index number     
     * @throws BridgeException if the route could not be constructed
     */
    public Route(Properties theRouteProperties, int routeIndex) throws BridgeException
    {
        if (theRouteProperties == null)
        {
            throw new BridgeException(2018L);
        }
        routeProperties = theRouteProperties;
        boolean routeExists = false;      
        try
        {
            // ensure the route doesn't already exist
            routeName = routeProperties.getProperty("name");
            // The lookup is expected to fail: getRouteByName throws 2602 when the name is free,
            // and that exception leads into the construction code in the catch block. Reaching the
            // next line means a route with this name already exists.
            getRouteByName(Bridge.getBridge().getRouteTable(), routeName);
            routeExists = true;
            // route exists so throw an exception
            throw new BridgeException(2215L, new Object[] {routeName});              
        }
        catch (BridgeException be)
        {
            // check if thrown by above, if it is just rethrow it
            if (routeExists)
            {
                // Only the duplicate-name exception is rethrown here. The 2602 "not found"
                // exception is the normal path and is dropped.
                throw be;
            }            
            this.routeIndex = routeIndex;         
            // This list is handed to the source connection in initialise.
            sourceResourceList = BridgeProperties.getPropertiesList(routeProperties, "source.resource", "name");                
              
            // get the transformation properties                 
            ArrayList mediationPropsList = BridgeProperties.getPropertiesList(routeProperties, "transformation", "name");
            
            // create the array list to hold the mediation chain
            transformationList = new ArrayList();
                                      
            // process all the mediation transformations
            for (int i=0; i<mediationPropsList.size(); i++)
            {
                Properties destMediationProps = (Properties) mediationPropsList.get(i);
                
                String mediationName = destMediationProps.getProperty("name");
                                                         
                // get the predefined mediation properties
                Properties mediationInputProperties = Bridge.getBridge().getMediationPropertiesByName(mediationName);
                
                String transformationServiceName = BridgeProperties.getProperty(mediationName, mediationInputProperties, "class");
                
                // use the default transformation java classname as the service
                // name as this identifies the transformation                
                transformationFactoryListener = new TransformationFactoryListener();
                                            
                // now looking get the transformation factory            
                TransformationFactory transFactory = 
                    TransformationRegistry.getInstance().getTransformationFactory(transformationServiceName, transformationFactoryListener);                       
                // A missing factory aborts the whole route constructor, so no partly built route
                // is returned to the caller.
                if (transFactory == null)
                {                
                    // generate an error if transformation not found
                    // service isn't running so exception
                    throw new BridgeException(2401L,new Object[] {mediationName});
                }            
                
                Transformation newMediation = transFactory.getTransformation();
                
                // as one Transformation has many mediations create a unique name
                destMediationProps.put("name",new StringBuffer().append(getName()).append("::").append(mediationName).toString());
                
                newMediation.initialise(destMediationProps);
                transformationList.add(newMediation);              
            } 
            
            // get the default target resource name
            defaultResourceName = BridgeProperties.getProperty(routeProperties, PROPERTY_DEFAULT_RESOURCE_NAME, null);
        }
    }

    /**
     * Initialise the route - look up the source and target protocol handlers
     * and pair their connections.
     *
     * @throws BridgeException thrown if something goes wrong during initialisation
     */
    public void initialise() throws BridgeException
    {
        try
        {
           
            String sourceHandlerName = BridgeProperties.getProperty(getName(),routeProperties, "source.connection");
            String targetHandlerName = BridgeProperties.getProperty(getName(),routeProperties, "target.connection");

            // check the source and target are not the same protocol handler            
            if (sourceHandlerName.equals(targetHandlerName))
            {
                // A route may not use one protocol handler as both its source and its target.
                throw new BridgeException(2019L,new Object[] {sourceHandlerName});
            }
                    
            // get the source protocol handler management object - referenced by name
            sourceHandler = (SourceProtocolHandler) Bridge.getBridge().getSourceProtocolHandler(getName(),sourceHandlerName);
            // register itself here
            sourceHandler.registerTransformMessageHandler(this);
            sourceHandler.setRouteIndex(getIndex());
            
            // get the target protocol handler management object - referenced by name
            targetHandler = (TargetProtocolHandler) Bridge.getBridge().getTargetProtocolHandler(getName(),targetHandlerName);
            
            // The two handlers are registered with each other so messages can flow in both
            // directions.
            sourceHandler.registerMessageFromSourceHandler(targetHandler);
            targetHandler.registerMessageFromTargetHandler(sourceHandler);
            
            Bridge.getTrace().traceThreeArgs((byte) 1, this, (short) 900, getName(), sourceHandlerName, targetHandlerName);
            
            // create a source connection
            sourceConnection = (SourceBridgeConnection) sourceHandler.getGenericConnection();
        
            // create a target connection
            targetConnection = (TargetBridgeConnection) targetHandler.getGenericConnection();
            
            // register the target connection with source connection and visa versa
            targetConnection.registerPairedConnectionHandler((PairedConnectionHandler) sourceConnection);                       
            // Pairing is done both ways, and both connections must implement
            // PairedConnectionHandler or the casts fail.
            sourceConnection.registerPairedConnectionHandler((PairedConnectionHandler) targetConnection);            
                       
            // tell the source connection what its resources are
            sourceConnection.setSourceResourceProperties(sourceResourceList); 
        }    
        catch(BridgeException ex)
        {
            // Every BridgeException from initialisation is wrapped as 3600 with the route name.
            // Only the original message text is carried over, not the exception itself.
            throw new BridgeException(3600L,new Object[]{getName(),Bridge.getBridge().getLog().formatMessage(ex.getMsgId(),ex.getInserts())});
        }
    }    
        
    /**
     * Get the name of this route.
     * 
     * @return the routes name
     */
    public String getName()
    {
        return routeName;                
    }    

    /**
     * Get the index of this route.
     * 
     * @return the routes index
     */
    protected int getIndex()
    {
        return routeIndex;                
    }        
    
    /**
     * Start the route. 
     * 
     * @throws BridgeException throw if the start can't be completed
     */
    public void start() throws BridgeException
    {
        // start the target protocol handler first incase messages come in from the source side
        // while target side isn't running       
        if (targetHandler != null)
        {
            // connect the target
            targetHandler.connect();            
        }    
        // connect the source
        if (sourceHandler != null)
        {
            // The source connects only after the target has connected. In the same way, the target
            // is started before the source, so messages from the source never reach a target that
            // is not running.
            sourceHandler.connect(); 
        }    
        
        // now start the target
        if (targetHandler != null)
        {
            // start the target protocol handler first incase messages come in from the source side
            // while target side isn't running       
            targetHandler.start();               
        }    
        
        // now start the source
        if (sourceHandler != null)
        {
            sourceHandler.start(); 
        }    
    }    
    
    /**
     * Stop the route. 
     * 
     * @throws BridgeException throw if the stop can't be completed
     */
    public void stop() throws BridgeException
    {
        // stop the target handler
        if (targetHandler != null)
        {
            // Target is stopped before source, and shutdown uses the same order. Before initialise
            // both handlers are null, so start, stop and shutdown do nothing.
            targetHandler.stop();            
        }        
        // stop the source protocol handler
        if (sourceHandler != null)
        {
            sourceHandler.stop(); 
        }   
    }    

    /**
     * Shutdown the route. 
     * 
     * @throws BridgeException throw if the shutdown can't be completed
     */
    public void shutdown() throws BridgeException
    {
        if (targetHandler != null)
        {
            // shutdown the target protocol handler
            targetHandler.shutdown();            
        }        
        if (sourceHandler != null)
        {
            sourceHandler.shutdown(); 
        }   
    }       
    
    /**
     * Process a message arriving on the source of the route
     * 
     * @param message the message to be processed
     * @return the message after it has been processed by all transformations
     * @throws NullMessageException if no message was produced as output by one of the transformations
     * @throws BridgeException thrown if any error occurs
     */
    public BridgeMessageImp messageArrived(BridgeMessage message) throws NullMessageException, BridgeException
    {
        Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 901, getName(), message.getResourceName());

        // if the route has a default target resource specified then use it
        if (defaultResourceName != null)
        {
            // The override is applied before any transformation runs, so transformations see the
            // configured target name and can still change it.
            message.setResourceName(defaultResourceName);
        }        
                
        // Transformations run in configuration order, and each one receives the previous one's
        // output. With an empty list the message is returned unchanged.
        for (int i=0; i<transformationList.size(); i++)
        {
            //get then mediation 
            Transformation currentMediation = (Transformation) transformationList.get(i);
            
            Bridge.getTrace().traceTwoArgs((byte) 1, this, (short) 902, getName(), currentMediation.getClass());                
            
            // now run the mediation
            message = currentMediation.doTransformation(message);
            
            // if it produced no message then throw exception.
            if(message == null)
            {
                // A null from any transformation stops the chain, and the remaining
                // transformations are skipped.
                throw new NullMessageException();
            }
        }
        
        // The cast throws ClassCastException if the final message is not a BridgeMessageImp.
        return (BridgeMessageImp) message;
    }
    
    /**
     * Get the source protocol handler 
     * 
     * @return the source protocol handler
     * @throws BridgeException if the source protocol handler can not be obtained     
     */
    public SourceProtocolHandler getSourceProtocolHandler() throws BridgeException
    {
        // The handler is non-null only once initialise has got past the handler lookup.
        if (sourceHandler != null)
        {
            return sourceHandler;
        }
        // could not find the source protocol which mean it wasn't properly created
        throw new BridgeException(2213L);                          
    }      
    
    /**
     * Get the transformation list 
     * 
     * @return the transformation list
     */
    public ArrayList getTransformationList()
    {
        // Returns the live list rather than a copy, so changes affect the route. The same applies
        // to the resource list and properties below.
        return transformationList;                
    }        

    /**
     * Get the source resource properties 
     * 
     * @return the source resource list
     */
    public ArrayList getSourceResourceList()
    {
        return sourceResourceList;                
    }           
    
    /**
     * Get the routes properties 
     * 
     * @return the routes properties
     */
    public Properties getProperties()
    {
        return routeProperties;                
    }    
            
    /**
     * Get the route by its name from the list
     * @param routes the list of routes held by the bridge
     * @param routeName the name of the route its to search for
     * @return the route if found    
     * @throws BridgeException    thrown when route is not found
     */
    public static Route getRouteByName(ArrayList routes, String routeName) throws BridgeException
    {
        Route r;
        Iterator i = routes.listIterator();
        boolean notfound = true;
        while (i.hasNext() && notfound)
        {
            r = (Route) i.next();            
            // Returns the first route with an equal name. A null routeName throws
            // NullPointerException once the list is non-empty.
            if (routeName.equals(r.getName()))
            {
                notfound = false;
                return r;
            }
        }
        // Also reached for an empty list. The constructor depends on this exception to detect that
        // a name is unused.
        throw new BridgeException(2602L, new Object[] {routeName});
    }  
       
    /**
     * Registry notifications are received but ignored, so the route keeps the factories it
     * obtained at construction time.
     */
    class TransformationFactoryListener implements ProviderListener
    {
        public void serviceRegistered(Provider service) {}

        public void serviceUnregistered(Provider service) {}    
    }
}
