/*
 * Asynchronous job that asks the printer which copy options it supports and turns the answer into
 * an ECopyOptionContext for one copy type. ECopyComponent.execute injects the printer settings,
 * timeout and client ID, then start runs the background work. doInBackground sets the host
 * address, checks the device, printer and scanner in turn, then requests selectable options and
 * builds the items. onPostExecute reports the type, the context and any error to the listener.
 */
package epson.print.rpcopy.Component.ecopycomponent;

import epson.common.RxAsynctask;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent.ICopyOptionContextListener;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent.ICopyOptionContextListener.ContextCreationError;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent.ICopySystemSettings;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteCopy;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteDevice;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation;
import epson.print.rpcopy.Component.eremoteoperation.ERemotePrinter;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteScanner;

class RemoteCopyGetOptionTask extends RxAsynctask<Void, Void, RemoteCopyGetOptionTask.Result>
		implements ECopyComponent.ITask {
	
	/**
	 * On failure optionContext is null; results built by getErrorResult also leave copyType null.
	 */
	class Result {
		ECopyOptionContext optionContext;
		ECopyComponent.ECopyType copyType;
		ContextCreationError error;
	}
	
	/**
	 * Holds the host address and timeout, which checkDeviceError copies into each device, printer
	 * and scanner request.
	 */
	ERemoteCopy operation = new ERemoteCopy();
	ICopyOptionContextListener contextListener;
	String clientID;
	
	ECopyComponent.ECopyType copyType;
	ICopySystemSettings systemSettings;
	
	public RemoteCopyGetOptionTask(ECopyComponent.ECopyType copyType, ICopyOptionContextListener contextListener){
		this.copyType = copyType;
		this.contextListener = contextListener;
	}
	
	/**
	 * Starts the background work and returns null, so callers get no cancel handle for this task.
	 */
	@Override
	public ECopyComponent.ICopyCancelRequest start() {
		super.execute();
		return null;
	}

	@Override
	public void setSystemSettings(ICopySystemSettings systemSettings) {
		this.systemSettings = systemSettings;
	}

	@Override
	public void setRequestConnectionTimeout(int timeout) {
		operation.setRequestConnectionTimeout(timeout);
	}
	
	@Override
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	@Override
	public void setOptionContext(ECopyOptionContext optionContext) {
		
	}
	
	/**
	 * A reply with no success field is reported as ErrorCommunication; a reply that has the field
	 * but did not succeed is reported as Error.
	 */
	Result getErrorResult(ERemoteOperation.ERemoteOperationResult result) {
		Result r = new Result();
		if (result.isNull(ERemoteOperation.ERemoteParam.success)) {
			r.error = ContextCreationError.ErrorCommunication;
		} else {
			r.error = ContextCreationError.Error;
		}
		return r;
	}
	
	/**
	 * Returns null when all three checks pass; otherwise it stops at the first failing request and
	 * returns its error.
	 */
	Result checkDeviceError() {
		Result result = new Result();
		result.copyType = copyType;
		ERemoteDevice.ERemoteDeviceFunctionsResult r;
		ERemoteDevice device = new ERemoteDevice();
		device.setHostIP(operation.getHostIP());
		device.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
		r = device.getFunctions(new ERemoteOperation.IRemoteOperationParameter() {
			@Override
			public String client_id() {
				return clientID;
			}
		});
		if (r.success()) {
			boolean found = false;
			// The device must list repeat_copy among its functions, otherwise
			// ErrorNotCopySupported is returned.
			for (ERemoteOperation.ERemoteParam param : r.functions()) {
				if (param == ERemoteOperation.ERemoteParam.repeat_copy) {
					found = true;
					break;
				}
			}
			if (found == false) {
				result.error = ContextCreationError.ErrorNotCopySupported;
				return result;
			}
		} else {
			return getErrorResult(r);
		}
		
		// Only the success flag of the printer and scanner replies is checked; their contents are
		// not used.
		ERemotePrinter.ERemotePrinterComponentsResult r2;
		ERemotePrinter printer = new ERemotePrinter();
		printer.setHostIP(operation.getHostIP());
		printer.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
		r2 = printer.getComponents(new ERemoteOperation.IRemoteOperationParameter() {
			@Override
			public String client_id() {
				return clientID;
			}
		});
		if (r2.success() == false) {
			return getErrorResult(r2);
		}
		
		ERemoteScanner.ERemoteScannerComponentsResult r3;
		ERemoteScanner scanner = new ERemoteScanner();
		scanner.setHostIP(operation.getHostIP());
		scanner.setRequestConnectionTimeout(operation.getRequestConnectionTimeout());
		r3 = scanner.getComponents(new ERemoteOperation.IRemoteOperationParameter() {
			@Override
			public String client_id() {
				return clientID;
			}
		});
		if (r3.success() == false) {
			return getErrorResult(r3);
		}

		return null;
	}
	
	@Override
	protected Result doInBackground(Void... params) {
		// This must happen before checkDeviceError, which copies the host address from operation.
		operation.setHostIP(systemSettings.getPrinterIPAddress());
		
		Result errResult = checkDeviceError();
		if (errResult != null) return errResult;
		
		Result result = new Result();
		result.copyType = copyType;
		
		ERemoteCopy.ERemoteCopyOptionsResult r = operation.getSelectableOptions();
		if (r.success()) {
			// Items are added in a fixed order, and getCopyOptionItems returns them in that same
			// order.
			result.optionContext = new ECopyOptionContext(result.copyType);

			result.optionContext.setCopyOptionsResult(r);

			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.color_effects_type, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.layout, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_size, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_type, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_media_source, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.print_quality, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_remove_background, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_cut_line, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_cut_line_style, r));
			result.optionContext.add(ECopyOptionItem.createOptionItem(ERemoteOperation.ERemoteParam.x_cut_line_weight, r));

			// These two items are built from the given numbers instead of from the printer's
			// reply.
			result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.copies, 1, 99, 1));
			result.optionContext.add(ECopyOptionItem.createLocalOptionItem(ERemoteOperation.ERemoteParam.x_density, -4, 4, 0));

			return result;
		}
		
		// Errors are classified the same way as in getErrorResult, but here copyType is kept.
		if (r.isNull(ERemoteOperation.ERemoteParam.success)) {
			result.error = ContextCreationError.ErrorCommunication;
		} else {
			result.error = ContextCreationError.Error;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		// On error the listener receives a null context together with the error value.
		contextListener.onCopyOptionContextCreated(result.copyType, result.optionContext, result.error);
	}
}
