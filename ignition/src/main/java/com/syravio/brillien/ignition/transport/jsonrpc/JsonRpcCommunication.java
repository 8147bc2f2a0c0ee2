/*
 * Unwraps a communication from JSON-RPC traffic: a request yields the first element of its params
 * list, and a response yields its result unchanged.
 */
package com.syravio.brillien.ignition.transport.jsonrpc;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.json.JsonRpcRequest;
import com.syravio.streamline.json.JsonRpcResponse;

import java.util.List;

public class JsonRpcCommunication extends BrillienCommunication {

	public static JsonRpcCommunication wrap(JsonRpcRequest request) throws BrillienException{
		// The unchecked cast assumes params were decoded as JsonRpcCommunication items; an empty
		// list makes get(0) throw IndexOutOfBoundsException.
		List<JsonRpcCommunication> params = (List<JsonRpcCommunication>) request.getParams();
		return params.get(0 );
	}
	public static JsonRpcCommunication wrap(JsonRpcResponse<JsonRpcCommunication, String> response) throws BrillienException{
		return response.getResult();
	}
}
