/*
 * Defines the Binder contract between the app and the tunnel service, together with the code that
 * carries each call between processes. A caller gets an IMyNetTunnelService from asInterface. In
 * the same process that is the Stub subclass itself; elsewhere it is a Proxy, which writes the
 * interface token and the arguments into a Parcel and calls transact with one of the numbered
 * codes. On the service side, Stub.onTransact checks the token, reads the arguments back in the
 * order the Proxy wrote them, calls the matching method, and writes a no-exception marker followed
 * by the result. Parcels carry no field names, so codes and argument order must change on both
 * sides together.
 */
package com.lorneto.client.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder command interface of MyNetVpnService. The tunnel config never travels in a transaction:
 * it is streamed through the ParcelFileDescriptor of a pipe.
 */
public interface IMyNetTunnelService extends IInterface {
    /**
     * Interface token written first in every request and checked by onTransact. Both ends must
     * hold the same string, or enforceInterface rejects the call with a SecurityException.
     */
    static final String DESCRIPTOR = "com.lorneto.client.vpn.IMyNetTunnelService";

    /**
     * On the wire, the descriptor comes first behind a presence marker, followed by the strings
     * and ints in declaration order. Parameter order is therefore part of the protocol.
     */
    boolean startTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException;

    /**
     * Carries no arguments; the reply holds only the exception marker and one int, where nonzero
     * reads as true.
     */
    boolean stopTunnel() throws RemoteException;

    /**
     * The reply is a single string, and a null written by the service arrives as null.
     */
    String getStatusJson() throws RemoteException;

    /**
     * limit crosses as a raw int, and neither side of the Binder boundary checks its range.
     */
    String getSanitizedLogs(int limit) throws RemoteException;

    /**
     * Options travel as one JSON string, so adding an option needs no change to the parcel layout.
     */
    String runDiagnostics(String optionsJson) throws RemoteException;

    String runUnlockCheck(String optionsJson) throws RemoteException;

    /**
     * Void methods still wait for a reply, so an exception thrown by the service reaches the
     * caller.
     */
    void resetNetwork() throws RemoteException;

    void setScreenState(boolean screenOn) throws RemoteException;

    /**
     * Uses the same argument layout as startTunnelFromPipe under a different code, so both read
     * paths and both write paths must stay identical.
     */
    boolean reloadTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException;

    boolean triggerHotSwitch(String reason) throws RemoteException;

    /**
     * The callback travels as its binder: the Proxy writes it with writeStrongBinder and
     * onTransact reads it back with readStrongBinder.
     */
    void registerCallback(IMyNetTunnelCallback callback) throws RemoteException;

    void unregisterCallback(IMyNetTunnelCallback callback) throws RemoteException;

    int urlTestGroup(String group) throws RemoteException;

    /**
     * Service-side base class. A service subclasses Stub, implements the methods, and hands out
     * the Stub as its binder. The attachInterface call in the constructor is what lets asInterface
     * find it locally.
     */
    public static abstract class Stub extends Binder implements IMyNetTunnelService {
        /**
         * These codes are the wire protocol: renumbering them breaks any peer built against the
         * old numbers.
         */
        static final int TRANSACTION_startTunnelFromPipe = 1;
        /**
         * Codes rise by one in declaration order, starting at 1, which keeps them inside
         * FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION, the range onTransact checks before
         * enforcing the token. A new method would take 14.
         */
        static final int TRANSACTION_stopTunnel = 2;
        static final int TRANSACTION_getStatusJson = 3;
        static final int TRANSACTION_getSanitizedLogs = 4;
        static final int TRANSACTION_runDiagnostics = 5;
        static final int TRANSACTION_runUnlockCheck = 6;
        static final int TRANSACTION_resetNetwork = 7;
        static final int TRANSACTION_setScreenState = 8;
        static final int TRANSACTION_reloadTunnelFromPipe = 9;
        static final int TRANSACTION_triggerHotSwitch = 10;
        static final int TRANSACTION_registerCallback = 11;
        static final int TRANSACTION_unregisterCallback = 12;
        static final int TRANSACTION_urlTestGroup = 13;

        /**
         * Within the same process the local object is returned and no parceling happens; otherwise
         * calls go through a Proxy.
         */
        public static IMyNetTunnelService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under DESCRIPTOR only when obj lives
            // in this process.
            IInterface localInterface = obj.queryLocalInterface(IMyNetTunnelService.DESCRIPTOR);
            if (localInterface instanceof IMyNetTunnelService) {
                return (IMyNetTunnelService) localInterface;
            }
            // For a remote binder, every call is marshalled by a Proxy.
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it and asInterface can skip the Proxy within the process.
            attachInterface(this, IMyNetTunnelService.DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // The Stub is itself the Binder, so a service can return it unchanged.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transactions must carry the interface token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Reads the token the Proxy wrote first and throws SecurityException if it
                // differs, so a call meant for another interface never reaches a method. The read
                // also moves past the token before any argument is read.
                data.enforceInterface(IMyNetTunnelService.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION asks for the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IMyNetTunnelService.DESCRIPTOR);
                return true;
            }
            // Each branch reads arguments in the exact order the matching Proxy method wrote them.
            // The reads sit inside the call's argument list, and Java evaluates arguments left to
            // right, which keeps that order.
            if (code == TRANSACTION_startTunnelFromPipe) {
                // A null descriptor travels as a 0 marker, a present one as 1 and its parcel.
                boolean _result = startTunnelFromPipe(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt(), data.readInt() != 0, data.readString());
                // The marker must come before the result, because the Proxy calls readException
                // before reading it. If the method throws, this line is skipped and Binder's
                // dispatch writes the exception into reply instead, where readException rethrows
                // it.
                reply.writeNoException();
                // The boolean result goes back as 1 or 0.
                reply.writeInt(_result ? 1 : 0);
            } else if (code == TRANSACTION_stopTunnel) {
                boolean _result = stopTunnel();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
            } else if (code == TRANSACTION_getStatusJson) {
                String _result = getStatusJson();
                reply.writeNoException();
                reply.writeString(_result);
            } else if (code == TRANSACTION_getSanitizedLogs) {
                String _result = getSanitizedLogs(data.readInt());
                reply.writeNoException();
                reply.writeString(_result);
            } else if (code == TRANSACTION_runDiagnostics) {
                String _result = runDiagnostics(data.readString());
                reply.writeNoException();
                reply.writeString(_result);
            } else if (code == TRANSACTION_runUnlockCheck) {
                String _result = runUnlockCheck(data.readString());
                reply.writeNoException();
                reply.writeString(_result);
            } else if (code == TRANSACTION_resetNetwork) {
                // Even with no return value, the marker is still written, so the caller's
                // readException sees success.
                resetNetwork();
                reply.writeNoException();
            } else if (code == TRANSACTION_setScreenState) {
                // Booleans travel as ints, and any nonzero value reads as true.
                setScreenState(data.readInt() != 0);
                reply.writeNoException();
            } else if (code == TRANSACTION_reloadTunnelFromPipe) {
                // Same read sequence as the startTunnelFromPipe branch. A change to one must be
                // copied to the other and to both Proxy writers.
                boolean _result = reloadTunnelFromPipe(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null, data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt(), data.readInt() != 0, data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
            } else if (code == TRANSACTION_triggerHotSwitch) {
                boolean _result = triggerHotSwitch(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
            } else if (code == TRANSACTION_registerCallback) {
                // readStrongBinder restores the binder the Proxy wrote, which may be null, and
                // IMyNetTunnelCallback.Stub.asInterface wraps it before the service sees it.
                registerCallback(IMyNetTunnelCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
            } else if (code == TRANSACTION_unregisterCallback) {
                unregisterCallback(IMyNetTunnelCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
            } else if (code == TRANSACTION_urlTestGroup) {
                int _result = urlTestGroup(data.readString());
                reply.writeNoException();
                reply.writeInt(_result);
            } else {
                // Unknown codes go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // Every handled code ends here with true, which tells Binder the reply is filled.
            return true;
        }

        /**
         * Client side of a remote service. It holds the remote binder and turns each method into
         * one synchronous transact call with freshly obtained Parcels.
         */
        public static class Proxy implements IMyNetTunnelService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy across Binder again refers to
                // the service itself.
                return this.mRemote;
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean startTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first, because enforceInterface in onTransact reads it before
                    // any argument.
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // A null configFd writes a single 0 and nothing else; otherwise a 1 is
                    // followed by the descriptor. This matches the readInt() != 0 test in
                    // onTransact.
                    if (configFd != null) {
                        _data.writeInt(1);
                        // Writing with flags 0 leaves configFd open here, so the caller keeps its
                        // own copy of the descriptor.
                        configFd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Writes groupId, routingMode and engineMode, then the two flags and mtu as
                    // ints, then srsDirPath, which is the order onTransact reads them.
                    _data.writeString(groupId);
                    _data.writeString(routingMode);
                    _data.writeString(engineMode);
                    _data.writeInt(preferIpv4 ? 1 : 0);
                    _data.writeInt(mtu);
                    _data.writeInt(killSwitchEnabled ? 1 : 0);
                    _data.writeString(srsDirPath);
                    // Flags 0: a two-way call that waits for the reply; readException rethrows
                    // an exception the service wrote.
                    this.mRemote.transact(TRANSACTION_startTunnelFromPipe, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, mirroring the 1 or 0 that onTransact writes.
                    return _reply.readInt() != 0;
                } finally {
                    // finally runs on a return and on a thrown RemoteException alike, so both
                    // pooled Parcels always go back via recycle.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean stopTunnel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // Only the token precedes the call; no arguments follow.
                    this.mRemote.transact(TRANSACTION_stopTunnel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String getStatusJson() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getStatusJson, _data, _reply, 0);
                    _reply.readException();
                    // readString yields null if the service sent null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String getSanitizedLogs(int limit) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // limit is the only argument after the token, matching the single readInt in
                    // onTransact.
                    _data.writeInt(limit);
                    this.mRemote.transact(TRANSACTION_getSanitizedLogs, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String runDiagnostics(String optionsJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // optionsJson may be null; writeString keeps the null, and the service reads
                    // null.
                    _data.writeString(optionsJson);
                    this.mRemote.transact(TRANSACTION_runDiagnostics, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String runUnlockCheck(String optionsJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    _data.writeString(optionsJson);
                    this.mRemote.transact(TRANSACTION_runUnlockCheck, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void resetNetwork() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_resetNetwork, _data, _reply, 0);
                    // For a void call, readException is the only way a service-side exception
                    // reaches the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void setScreenState(boolean screenOn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // screenOn is sent as 1 or 0.
                    _data.writeInt(screenOn ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setScreenState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean reloadTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // Same presence marker and field order as startTunnelFromPipe.
                    if (configFd != null) {
                        _data.writeInt(1);
                        configFd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(groupId);
                    _data.writeString(routingMode);
                    _data.writeString(engineMode);
                    _data.writeInt(preferIpv4 ? 1 : 0);
                    _data.writeInt(mtu);
                    _data.writeInt(killSwitchEnabled ? 1 : 0);
                    _data.writeString(srsDirPath);
                    this.mRemote.transact(TRANSACTION_reloadTunnelFromPipe, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean triggerHotSwitch(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    _data.writeString(reason);
                    this.mRemote.transact(TRANSACTION_triggerHotSwitch, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void registerCallback(IMyNetTunnelCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // A null callback is written as a null binder rather than failing on asBinder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void unregisterCallback(IMyNetTunnelCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    // Sends the callback's binder, the same value registerCallback sends for that
                    // object.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public int urlTestGroup(String group) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                    _data.writeString(group);
                    this.mRemote.transact(TRANSACTION_urlTestGroup, _data, _reply, 0);
                    _reply.readException();
                    // The int result is returned unchanged, with no value given a special meaning
                    // here.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
