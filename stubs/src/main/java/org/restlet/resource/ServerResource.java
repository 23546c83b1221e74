// Stand-in for the Restlet API: org.restlet.resource.ServerResource (a resource made per call: its @Get/@Put/@Post/@Delete method, else get()/put()/post()/delete())
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public abstract class ServerResource extends Resource
{
	@Override
	public void init(Context context, Request request, Response response)
	{
		super.init(context, request, response);
		try
		{
			doInit();
		}
		catch (ResourceException e)
		{
			setStatus(e.getStatus(), e.getMessage());
		}
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	public void release()
	{
		doRelease();
	}

	public Representation getRequestEntity()
	{
		return getRequest().getEntity();
	}

	public String getQuery()
	{
		return getRequest() == null ? null : getRequest().getResourceRef().getQuery();
	}

	public Method getMethod()
	{
		return getRequest().getMethod();
	}

	// the call: the annotated method for its verb, else the verb's method; its result becomes the response entity
	public Representation handle()
	{
		Representation result = null;
		try
		{
			Method method = getMethod();
			java.lang.reflect.Method annotated = findAnnotated(method);
			if (annotated != null)
			{
				// This stub passes the request entity as the Representation itself, so the
				// parameter must accept one; Restlet first converts the entity to the parameter's
				// declared type.
				Object value = annotated.getParameterCount() == 0 ? annotated.invoke(this) : annotated.invoke(this, getRequestEntity());
				result = toRepresentation(value);
			}
			else if (Method.GET.equals(method))
				result = get();
			else if (Method.PUT.equals(method))
				result = put(getRequestEntity());
			else if (Method.POST.equals(method))
				result = post(getRequestEntity());
			else if (Method.DELETE.equals(method))
				result = delete();
			else if (Method.OPTIONS.equals(method))
				result = options();
			else
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
		catch (InvocationTargetException e)
		{
			fail(e.getCause());
		}
		catch (ResourceException e)
		{
			fail(e);
		}
		catch (IllegalAccessException e)
		{
			fail(e);
		}
		if (result != null)
			getResponse().setEntity(result);
		return result;
	}

	private void fail(Throwable e)
	{
		if (e instanceof ResourceException)
			setStatus(((ResourceException)e).getStatus(), e.getMessage());
		else
		{
			org.apache.log4j.Logger.getLogger(ServerResource.class).warn("Resource " + getClass().getName() + " failed", e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	private java.lang.reflect.Method findAnnotated(Method method)
	{
		Class<? extends Annotation> type = null;
		if (Method.GET.equals(method))
			type = Get.class;
		else if (Method.PUT.equals(method))
			type = Put.class;
		else if (Method.POST.equals(method))
			type = Post.class;
		else if (Method.DELETE.equals(method))
			type = Delete.class;
		// Only these four verbs map to an annotation in this stub; Restlet also has @Options and
		// answers HEAD through its GET handling.
		if (type == null)
			return null;
		for (Class<?> c = getClass(); c != null && c != ServerResource.class; c = c.getSuperclass())
		{
			for (java.lang.reflect.Method m : c.getDeclaredMethods())
			{
				// This stub ignores the annotation's value and takes the first matching method
				// with at most one parameter, while Restlet chooses among annotated methods by the
				// media types their values name.
				if (m.isAnnotationPresent(type) && m.getParameterCount() <= 1)
				{
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	private static Representation toRepresentation(Object value)
	{
		if (value == null || value instanceof Representation)
			return (Representation)value;
		if (value instanceof CharSequence)
			return new StringRepresentation((CharSequence)value);
		return Engine.getInstance().getConverter().toRepresentation(value);
	}

	public Representation get()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation put(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation post(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation delete()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation options()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}
}
