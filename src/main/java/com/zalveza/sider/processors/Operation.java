/*
 * Carries one request and then its outcome. The first group of fields says what to do: type,
 * priority, REST parameters, class name, business id, the entity or a row array, and the database.
 * The second group starts at defaults and is filled after the work: code, success, exception,
 * message, data, collection and paging. The object is mutable and has no locking, so each value is
 * whatever the last setter stored.
 */
package com.zalveza.sider.processors;

import com.zalveza.sider.databases.Database;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.network.RESTParameters;

import java.util.List;

import org.json.JSONObject;

/**
 * One unit of work for DataService: what to call and where to store it, then what came of it.
 */
public class Operation {

	/**
	 * The service's page size; collection pages are read from the local database with it.
	 */
	public static final int DEFAULT_PER_PAGE = 10;

	/**
	 * Declared in order HIGH, MEDIUM, LOW, so their ordinals 0, 1, 2 and compareTo put HIGH first.
	 */
	public enum Priority {
		HIGH, MEDIUM, LOW
	}

	/**
	 * 0 get collection, 1 get entity, 2 create, 3 update, 4 delete, 5 row from an array.
	 */
	private byte type;
	private Priority priority;
	private RESTParameters restParameters;
	private String className;
	private Object businessId;
	private Resource entity;
	private String[] entityAsArray;
	private Database database;

	/**
	 * The outcome fields start at Java defaults: code 0, success false, and null exception,
	 * message, data and collection until something sets them.
	 */
	private int code;
	private boolean success;
	private Exception exception;
	private String message;
	private JSONObject data;
	private List<Resource> collection;
	private int count;
	private int page;
	/**
	 * Starts at DEFAULT_PER_PAGE, so a collection read with no explicit page size comes in pages
	 * of 10. count and page stay 0 until set.
	 */
	private int perPage = DEFAULT_PER_PAGE;

	/**
	 * Delegates with MEDIUM, the priority every operation gets unless one is given.
	 */
	public Operation(byte type) {
		this(type, Priority.MEDIUM);
	}

	public Operation(byte type, Priority priority) {
		this.type = type;
		this.priority = priority;
	}

	public byte getType() {
		return type;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public RESTParameters getRESTParameters() {
		return restParameters;
	}

	public void setRESTParameters(RESTParameters restParameters) {
		this.restParameters = restParameters;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Object getBusinessId() {
		return businessId;
	}

	public void setBusinessId(Object businessId) {
		this.businessId = businessId;
	}

	public Resource getEntity() {
		return entity;
	}

	public void setEntity(Resource entity) {
		this.entity = entity;
	}

	public String[] getEntityAsArray() {
		return entityAsArray;
	}

	public void setEntityAsArray(String[] entityAsArray) {
		this.entityAsArray = entityAsArray;
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public List<Resource> getCollection() {
		return collection;
	}

	public void setCollection(List<Resource> collection) {
		this.collection = collection;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPerPage() {
		return perPage;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}
}
