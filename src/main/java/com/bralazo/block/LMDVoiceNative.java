/*
 * Adapts the RTVoiceEngine singleton for Unity. Commands such as joining or quitting rooms,
 * speaker, mic and per-user mute are forwarded straight to the engine. Engine events come back
 * through this class, which Init registers as the engine listener before starting the engine. Each
 * callback flattens its status value and strings into one $-separated argument and sends it to the
 * GameObject stored by Init.
 */
package com.bralazo.block;

import android.content.Context;
import android.util.Log;

import com.bralazo.voicesdk.RTVoiceEngine;
import com.bralazo.voicesdk.User;
import com.unity3d.player.UnityPlayer;

public class LMDVoiceNative implements RTVoiceEngine.RTVoiceInterface {

    /**
     * Receives every callback message; null until Init stores it.
     */
    private String GameObject;

    public void Init(Context context, String gameObject) {
        Log.i("tag", "Init 1 " + RTVoiceEngine.GetVoiceEngine());
        GameObject = gameObject;
        RTVoiceEngine.GetVoiceEngine().SetEngineListener(this);
        Log.i("tag", "Init 21");
        RTVoiceEngine.GetVoiceEngine().Init(context);
        Log.i("tag", "Init 22");
    }

    public void Deinit() {
        RTVoiceEngine.GetVoiceEngine().Deinit();
    }

    public void JoinRoom(String roomId, int roomType) {
        // roomType is passed through unchanged to JoinNationalRoom for every call.
        RTVoiceEngine.GetVoiceEngine().JoinNationalRoom(roomId, roomType);
    }

    public void QuitRoom(String roomId, int roomType) {
        RTVoiceEngine.GetVoiceEngine().QuitRoom(roomId, roomType);
    }

    public void OpenSpeaker() {
        RTVoiceEngine.GetVoiceEngine().OpenSpeaker();
    }

    public void CloseSpeaker() {
        RTVoiceEngine.GetVoiceEngine().CloseSpeaker();
    }

    public void OpenMic() {
        RTVoiceEngine.GetVoiceEngine().OpenMic();
    }

    public void CloseMic() {
        Log.i("tag", "AndroidCloseMic===============================================");
        // The mic is closed by the call inside this log argument, so removing this line also
        // removes the close.
        Log.i("tag", "AndroidCloseMic===============================================::: " + RTVoiceEngine.GetVoiceEngine().CloseMic().getValue());
    }

    public void MutePlayer(String userId, boolean mute) {
        RTVoiceEngine.GetVoiceEngine().MuteUser(userId, mute);
    }

    public void Pause() {
        RTVoiceEngine.GetVoiceEngine().Pause();
    }

    public void Resume() {
        RTVoiceEngine.GetVoiceEngine().Resume();
    }

    @Override
    public void OnInitCallback(RTVoiceEngine.RTVoiceStatus status) {
        Log.i("tag", "Init 3 " + GameObject);
        // The status's numeric value as decimal text.
        String s = status.getValue() + "";
        UnityPlayer.UnitySendMessage(GameObject, "N2L_OnInitCallback", s);
    }

    @Override
    public void OnJoinRoom(RTVoiceEngine.RTVoiceStatus status, String roomId, String extra) {
        // Status value 0, room r1 and extra x give 0$r1$x.
        String combin = status.getValue() + "$" + roomId + "$" + extra;
        UnityPlayer.UnitySendMessage(GameObject, "N2L_OnJoinRoomComplete", combin);
    }

    @Override
    public void OnQuitRoom(RTVoiceEngine.RTVoiceStatus status, String roomId) {
        String combin = status.getValue() + "$" + roomId;
        UnityPlayer.UnitySendMessage(GameObject, "N2L_OnQuitRoomComplete", combin);
    }

    /**
     * User join and leave events are ignored; nothing is sent to Unity.
     */
    public void OnUserInOut(RTVoiceEngine.RTVoiceStatus status, User user) {

    }

    @Override
    public void OnMemberVoice(String memberId, RTVoiceEngine.RTVoiceStatus status) {
        // Member id comes first here, ahead of the status, unlike the room callbacks.
        String combin = memberId + "$" + status.getValue();
        UnityPlayer.UnitySendMessage(GameObject, "N2L_OnMemberVoice", combin);
    }

    @Override
    public void OnTalkBack(RTVoiceEngine.RTVoiceStatus status, RTVoiceEngine.RTVoiceStatus talkStatus) {

    }

}
