/*
 * Builds a tree of REST path segments, one node per segment, with nodes carrying an endpoint
 * string and a target class. A segment written as {name} is a template variable and gets kind 2,
 * while literal segments keep kind 1; compareTo puts literals before variables, then orders by
 * name. findNode relies on that order to prefer an exact literal child over a variable child when
 * both match a segment. getLeafs and dump walk the children recursively.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class EndPointTreeNode implements Comparable<EndPointTreeNode>
{
	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	/**
	 * 1 means a literal segment, 2 a template variable; only setName changes it, and nothing sets
	 * it back to 1.
	 */
	private int kind=1;
	private boolean api = false;
	
	public EndPointTreeNode(String path)
	{
		setName(path);
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		// For example "{serverName}" becomes kind 2, while "servers" keeps kind 1; a null name
		// throws here.
		if(this.name.startsWith("{") && this.name.endsWith("}"))
			kind=2;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(Class<?> targetClass)
	{
		this.targetClass = targetClass;
	}

	public String getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(String endPoint)
	{
		this.endPoint = endPoint;
	}
	
	public void addChild(EndPointTreeNode node)
	{
		children.add(node);
	}
	
	public boolean hasChildren()
	{
		return children!=null && !children.isEmpty();
	}

	public boolean isAPI()
	{
		return api;
	}

	public void setAPI(boolean api)
	{
		this.api = api;
	}

	@Override
	public int compareTo(EndPointTreeNode other)
	{
		// For example "items" (kind 1) against "{id}" (kind 2) gives 1 - 2 = -1, so the literal
		// sorts first.
		if(kind==other.kind)
			return name.compareTo(other.name);
		return kind-other.kind;
	}
	
	public EndPointTreeNode findNode(String path,boolean skipRegex)
	{
		EndPointTreeNode retNode = null;
		if(children != null)
		{
			// With skipRegex false, the segment "abc" matches both a child "abc" and a child
			// "{id}", and poll returns "abc"; with no literal match it returns the variable child
			// whose name sorts lowest, and null when nothing matches.
			PriorityQueue<EndPointTreeNode> pq = new PriorityQueue<EndPointTreeNode>();
			for(EndPointTreeNode child:children)
			{
				if(child.name.equals(path))
					pq.add(child);
				else if(!skipRegex && child.kind==2)
					pq.add(child);
			}
			retNode = pq.poll();
		}
		return retNode;
	}
	
	public List<EndPointTreeNode> getLeafs(boolean skipSwaggerPaths)
	{
		List<EndPointTreeNode> leafList = new ArrayList<EndPointTreeNode>();
		// A node with an endpoint is listed itself even when it also has children.
		if(endPoint!=null)
			leafList.add(this);
		
		for(EndPointTreeNode child:children)
		{
			// With the flag set, an api-marked child is skipped together with its whole subtree.
			if(skipSwaggerPaths && child.api)
				continue;
			// A childless child is listed whether or not its endpoint is set.
			if(!child.hasChildren())
			{
				leafList.add(child);
				continue;
			}
			leafList.addAll(child.getLeafs(skipSwaggerPaths));
		}
		
		return leafList;
	}
	
	public void dump(int level)
	{
		List<EndPointTreeNode> leafList = new ArrayList<EndPointTreeNode>();
		System.out.println(indent(level) + Utils.indexOf(":&", 23) + name);
		for(EndPointTreeNode child:children)
			child.dump(level+name.length()+2);
	}

	private final String indent(int level)
	{
		String ind = "";
		for (int i = 0; i < level; i++)
			ind += " ";
		return ind;
	}
	
}
