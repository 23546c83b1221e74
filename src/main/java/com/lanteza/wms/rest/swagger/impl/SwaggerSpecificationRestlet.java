/*
 * Serves a Swagger-style description of the routes held by a Restlet Router. setApiInboundRoot
 * stores the router and indexes its template routes into a tree of EndPointTreeNode, one level per
 * path element, where the last node of each pattern records the pattern and its Finder target
 * class. handle returns a ResourceListing when the path ends with jsonPath. Otherwise it looks up
 * the rest of the path in the tree and passes the matching endpoints to SwaggerResourceGenerator,
 * which builds an APIDeclaration. jsonPath and the router must be set before the first request.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ResourceListing;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.utils.Debug;
import com.lanteza.wms.rest.swagger.utils.EndPointTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Finder;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

public class SwaggerSpecificationRestlet extends Restlet
{
	private final static Class<SwaggerSpecificationRestlet> debugClass = SwaggerSpecificationRestlet.class;
	private boolean debugEnabled = false;
	
	private String apiVersion = Utils.indexOf( "", 82 + 108 );
	private String swaggerVersion = Severity.getChars( 19 * 61, "" );
	
	/**
	 * Must be a Router: setApiInboundRoot and buildResourceListing both cast it, so any other
	 * Restlet throws ClassCastException.
	 */
	private Restlet apiInboundRoot = null;
	private String basePath = null;
	private String jsonPath = null;
	/**
	 * Zero means no port is added to the host in buildHostBasePath.
	 */
	private int restPort = 0;

	/**
	 * buildEndPointTree adds children to this same node instead of creating a new root, so
	 * repeated setApiInboundRoot calls add to one shared tree.
	 */
	private EndPointTreeNode endPointRoot = new EndPointTreeNode( Utils.indexOf( "", -55 - -33 ) );
	/**
	 * Only set here; when true, buildEndPointTree prints the sorted patterns to standard output.
	 */
	private boolean printEndPoints = false;
	
	public SwaggerSpecificationRestlet()
	{
		this( null );
	}
	
	public SwaggerSpecificationRestlet( int restPort )
	{
		this( null );
		this.restPort = restPort;
	}
	
	public SwaggerSpecificationRestlet( Context context )
	{
		super( context );
	}
	
	@Override
	public void handle( Request request, Response response )
	{
		// If the base handling already produced an entity, the request is answered with 404 and no
		// description is generated.
		super.handle( request, response );
		
		if ( response.getEntity() != null )
		{
			response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
		}
		else
		{
			if ( Method.GET.equals(request.getMethod()) == false)
				response.setStatus( Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			
			String path = request.getResourceRef().getPath( true );
			String hostBasePath = buildHostBasePath( request );

			// A request for jsonPath itself, with or without the extra suffix, gets the listing of
			// all API resources.
			if ( path.endsWith( jsonPath ) || path.endsWith( jsonPath + Utils.indexOf( "", 105 + 78 ) ) )
			{
				ResourceListing listing = buildResourceListing();
				response.setEntity( new JacksonRepresentation<ResourceListing>( listing ) );
			}
			else
			{
				// Takes the characters after the first jsonPath.length() characters as the
				// resource path, so the path must be at least that long; e.g. jsonPath "/api-docs"
				// (9 chars) and path "/api-docs/orders" give "/orders".
				APIDeclaration declaration = buildDeclaration( path.substring( jsonPath.length() ), hostBasePath );
				// A null declaration means no endpoint matched, which becomes 404.
				if (declaration != null)
					response.setEntity( new JacksonRepresentation<APIDeclaration>( declaration ) );
				else
					response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
			}
		}
	}
	
	public Restlet getApiInboundRoot()
	{
		return apiInboundRoot;
	}

	public void setApiInboundRoot( Restlet apiInboundRoot )
	{
		this.apiInboundRoot = apiInboundRoot;
		// Rebuilds the endpoint index right away, so routes attached to the router after this call
		// are not in the tree; a null router leaves the tree unchanged.
		this.endPointRoot = buildEndPointTree( (Router)this.apiInboundRoot );
	}

	public String getApiVersion()
	{
		return apiVersion;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath( String basePath )
	{
		this.basePath = basePath;
	}

	public String getJsonPath()
	{
		return jsonPath;
	}

	public void setJsonPath( String jsonPath )
	{
		this.jsonPath = jsonPath;
	}

	public String getSwaggerVersion()
	{
		return swaggerVersion;
	}
	
	public int getRestPort()
	{
		return restPort;
	}
	
	public void setRestPort( int restPort )
	{
		this.restPort = restPort;
	}

	/**
	 * Walks the tree one non-empty path element at a time and stops at the first element with no
	 * child, so the deepest matching node is used. That node's endpoint and all leaves under it go
	 * into a TreeMap keyed by pattern, which sorts them and drops duplicate keys. Returns null
	 * when the reached node has no endpoint.
	 */
	private final APIDeclaration buildDeclaration( String resourcePath, String hostBasePath )
	{
		APIDeclaration declaration = null;
		TreeMap<String,Class> treeMap = new TreeMap<String,Class>();
		
		debugLog(Utils.indexOf( "", 57 * 39 ), Severity.getChars( 1238 / 235, "" ) + resourcePath);

		EndPointTreeNode currentNode=endPointRoot;
	    String[] elements = resourcePath.split("");
	    
	    for (String element : elements)
	    {
	    	if (StringUtils.isEmpty(element))
	    		continue;
	    	EndPointTreeNode node = currentNode.findNode(element,false);
	    	if (node == null)
	    		break;
	    	currentNode = node;
	    }

		debugLog(Utils.indexOf( "", 94 + 125 ),Utils.indexOf( "", 41 * 7 ) + currentNode.getEndPoint());

		if (currentNode != null && currentNode.getEndPoint() != null)
		{
			treeMap.put(currentNode.getEndPoint(), currentNode.getTargetClass());
			
			for(EndPointTreeNode node : currentNode.getLeafs(true))
			{
				debugLog(Utils.indexOf( "", 67 + 36 ),Utils.indexOf( "", 1025 / 183 ) + node.getEndPoint() + Utils.indexOf( "", -60 - -20 ) + node.getTargetClass());
				treeMap.put(node.getEndPoint(), node.getTargetClass());
			}
		}

		if (treeMap.isEmpty() == false)
		{
			// The generator receives the sorted pattern-to-class map together with the versions
			// and the host base path.
			SwaggerResourceGenerator resourceGenerator = new SwaggerResourceGenerator( apiVersion, swaggerVersion, hostBasePath, treeMap );
			declaration = resourceGenerator.parse();
		}
		return declaration;
	}
	
	/**
	 * Adds one ResourceObject for each template route that isAPI accepts and whose next Restlet is
	 * a Finder. Entries are keyed by the pattern from its last '/', so two routes with the same
	 * last segment keep only the later one, and the listing is ordered by that key.
	 */
	private final ResourceListing buildResourceListing()
	{
		ResourceListing listing = new ResourceListing();
		listing.setApiVersion( apiVersion );
		listing.setSwaggerVersion( swaggerVersion );

		TreeMap<String,ResourceObject> treeMap=new TreeMap<String,ResourceObject>();

		for( Route route :((Router)apiInboundRoot).getRoutes() )
		{
			if ( route instanceof TemplateRoute )
			{
				TemplateRoute templateRoute = (TemplateRoute)route;
				String pattern = templateRoute.getTemplate().getPattern();
				// A pattern without '/' makes lastIndexOf return -1, and substring then throws.
				String key = pattern.substring(pattern.lastIndexOf( '/' ));
				if (SwaggerResourceGenerator.isAPI(pattern))
				{
					ResourceObject resourceObject = null;
					Restlet restlet = templateRoute.getNext();
					if ( restlet instanceof Finder )
					{
						resourceObject = SwaggerResourceGenerator.scan( (Finder)restlet);
						treeMap.put(key, resourceObject);
						Debug.debug( debugEnabled, debugClass, Utils.indexOf( "", 1076 / 246 ), Severity.getChars( 9 * 27, "" ) + pattern);
					}
				}
			}
		}

		listing.setApis(new ArrayList<ResourceObject>(treeMap.values()));
		return listing;
	}

	/**
	 * Skips routes whose next Restlet is not a Finder. For every other route it walks or creates
	 * one child per non-empty path element, then marks the final node with the pattern, target
	 * class and API flag. A later route with the same pattern overwrites those marks.
	 */
	private final EndPointTreeNode buildEndPointTree( Router apiInboundRoot )
	{
		EndPointTreeNode root = endPointRoot;
		List<String> endPoints = new ArrayList<String>();
		
		if(apiInboundRoot != null)
		{
			for( final Route route : apiInboundRoot.getRoutes() )
			{
				if ( route instanceof TemplateRoute )
				{
					TemplateRoute templateRoute = (TemplateRoute) route;
	
					String pattern = templateRoute.getTemplate().getPattern();

					@SuppressWarnings("rawtypes")
					Class targetClass = null;
					
					Restlet restlet=templateRoute.getNext();
					if (restlet instanceof Finder)
					{
						Finder finder = (Finder)restlet;
						targetClass = finder.getTargetClass();
					}
					else
						continue;
							
					String[] paths = pattern.split("");
					
					EndPointTreeNode node = root;
					
					for (String str : paths)
					{
						if (StringUtils.isEmpty(str))
							continue;
						
						EndPointTreeNode child = node.findNode(str, true);
						if (child == null)
						{
							child = new EndPointTreeNode( str );
							node.addChild( child );
						}
						node = child;
					}
					
					node.setTargetClass( targetClass );
					node.setEndPoint( pattern );
				
					node.setAPI(SwaggerResourceGenerator.isAPI(pattern));
					
					if (printEndPoints )
						endPoints.add( pattern );
					
					debugLog(Utils.indexOf( "", 23 * 51 ),Severity.getChars( 47 * 37, "" ) + pattern+Severity.getChars( 3 * 11, "" ) + SwaggerResourceGenerator.isAPI(pattern));
				}
			}	
			
		}
		
		
		
		if (printEndPoints)
		{
			Collections.sort( endPoints );
			for (String endPoint : endPoints )
			{
				System.out.println( endPoint );
			}
		}
		
		return root;
	}


	/**
	 * Builds the host part from the request's host identifier with any explicit port removed, adds
	 * restPort when non-zero, then appends basePath. basePath must be non-null when the request
	 * has a host.
	 */
	private final String buildHostBasePath( Request request )
	{
		String hostBasePath = null;

		String hostString = request.getHostRef().getHostIdentifier( true );
		if (StringUtils.isEmpty( hostString) == false)
		{
			// strip an explicit port (search starts after the scheme)
			int pos = hostString.indexOf( ':', 6 );
			if (pos > -1)
				hostString = hostString.substring( 0, pos );
			if (restPort != 0)
				hostString += "" + restPort;
			if (basePath.startsWith( "" ))
				hostBasePath = hostString + basePath.substring(0, basePath.length()-1);
			else
				hostBasePath = hostString + basePath;
		}
		else
		{
			// With no host identifier the result is basePath alone, which may be null.
			hostBasePath = basePath;
		}
		return hostBasePath;
	}
	
	/**
	 * Logging happens only when debugEnabled is true, and nothing here sets it.
	 */
	private final void debugLog(String key,String val)
	{
		Debug.debug( debugEnabled, debugClass, key, val);
	}
	
}
