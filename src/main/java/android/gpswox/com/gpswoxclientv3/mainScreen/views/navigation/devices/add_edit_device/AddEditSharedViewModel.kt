/*
 * Holds the form state of the add/edit device screen by forwarding every field getter and setter
 * to an AddEditObjectsRepository, which is given this view model when it is built. Three LiveData
 * fields carry UI state out. The save-button flag is recomputed whenever the name or IMEI is set.
 * The call status and error message are set through setCallResponse and setErrorMessage. Create
 * and update requests also go straight to the repository.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.add_edit_device.repository.AddEditObjectsRepository
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceCreationModel
import android.gpswox.com.gpswoxclientv3.models.edit_device.ArrowsColorsModel
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class AddEditSharedViewModel(app: Application): AndroidViewModel(app) {

    /**
     * Built first, with a reference to this view model, before the three LiveData fields below are
     * initialized.
     */
    private val repository: AddEditObjectsRepository = AddEditObjectsRepository(app,this)

    private val saveButtonStatus = MutableLiveData<Boolean>()

    private val callStatus = MutableLiveData<Boolean>()

    private val errorMessage = MutableLiveData<String>()

    /**
     * Runs after every property above is initialized, so both the repository and the LiveData
     * fields exist. prepareFieldsData is called once per view model instance.
     */
    init {
        repository.prepareFieldsData()
    }

    /**
     * Matches the whole string: a '#' followed by exactly 3, 6 or 8 lowercase hex digits. For
     * example, "#fff" and "#1a2b3c" pass, while "#1A2B3C", "1a2b3c" and "#12345" fail. The method
     * only checks and stores nothing.
     */
    fun checkColor(color: String): Boolean{
        return color.matches("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})".toRegex())
    }

    fun setEditingDevice(device: Device?){
        repository.setEditingDevice(device)
    }

    fun setDeviceName(name: String){
        repository.setDeviceName(name)
        updateSaveButtonStatus()
    }

    private fun updateSaveButtonStatus(){
        // The flag is true only when the name is non-null and non-empty and the IMEI is not "". It
        // is recomputed only from setDeviceName and setDeviceImei, so until one of them runs the
        // LiveData holds no value and the activity keeps its save button hidden. For example, name
        // "Truck" with IMEI "" gives false, and after setDeviceImei("123") it becomes true.
        saveButtonStatus.value = getDeviceName()!=null && getDeviceName() !="" && getDeviceImei() !=""
    }

    /**
     * Returns the mutable instance itself, so observers read the same object this view model
     * writes to.
     */
    fun observeSaveButtonStatus(): MutableLiveData<Boolean>{
        return saveButtonStatus
    }

    fun setDeviceImei(imei: String){
        repository.setDeviceImei(imei)
        updateSaveButtonStatus()
    }

    fun setDeviceExpirationDate(expirationDate: String){
        repository.setDeviceExpirationDate(expirationDate)
    }

    fun setDeviceSimNumber(simNr: String){
        repository.setDeviceSimNumber(simNr)
    }

    fun setDeviceModel(deviceModel: String){
        repository.setDeviceModel(deviceModel)
    }

    fun setVin(vin: String) {
        repository.setVin(vin)
    }

    fun setRegNumber(regNumber:String){
        repository.setRegNumber(regNumber)
    }

    fun setObjectOwner(owner: String){
        repository.setObjectOwner(owner)
    }

    fun setKmPerLiter(kmPerLiter: String) {
        repository.setKmPerLiter(kmPerLiter)
    }

    fun setCostPerLiter(costPerLiter: String) {
        repository.setCostPerLiter(costPerLiter)
    }

    fun setPlateNumber(plateNr: String){
        repository.setPlateNumber(plateNr)
    }

    fun setAdditionalNote(note: String) {
        repository.setAdditionalNote(note)
    }

    fun setMinFuelDiff(minFuelDiff: Int) {
        repository.setMinFuelDiff(minFuelDiff)
    }

    fun setMinFuelThefts(minFuelThefts: Int) {
        repository.setMinFuelThefts(minFuelThefts)
    }

    fun setMinMovingSpeed(minMovingSpeed: Int) {
        repository.setMinMovingSpeed(minMovingSpeed)
    }

    fun setTailLength(length: Int) {
        repository.setTailLength(length)
    }

    fun setTailColor(color: String) {
        repository.setTailColor(color)
    }

    fun getDeviceName(): String?{
        return repository.getDeviceName()
    }

    fun getDeviceImei(): String?{
        return repository.getDeviceImei()
    }

    fun getDeviceExpirationDate(): String{
        return repository.getDeviceExpirationDate()
    }

    fun getDeviceSimNumber(): String{
        return repository.getDeviceSimNumber()
    }

    fun getDeviceModel(): String{
        return repository.getDeviceModel()
    }

    fun getDevicePlateNumber(): String{
        return repository.getDevicePlateNumber()
    }

    fun getDeviceVin(): String{
        return repository.getDeviceVin()
    }
    fun getRegNumber(): String{
        return repository.getRegNumber()
    }

    fun getObjectOwner(): String{
        return repository.getObjectOwner()
    }

    fun getKmPerLiter(): String{
        return repository.getKmPerLiter()
    }

    fun getCostPerLiter(): String{
        return repository.getCostPerLiter()
    }

    fun getAdditionalNotes(): String{
        return repository.getAdditionalNotes()
    }

    fun getMinMovingSpeed(): Int{
        return repository.getMinMovingSpeed()
    }

    fun getDeviceMinFuelDiff(): Int{
        return repository.getDeviceMinFuelDiff()
    }

    fun getMinFuelThefts(): Int{
        return repository.getMinFuelThefts()
    }

    fun getTailColor(): String {
        return repository.getTailColor()
    }

    fun getTailLength(): Int{
        return repository.getTailLength()
    }

    fun getMeasurement(): String{
        return repository.getMeasurement()
    }

    fun getTimeAdjust(): String{
        return repository.getTimeAdjust()
    }

    /**
     * This method, setTimeAdjust and setDeviceGroup take a list position rather than an id, and
     * each passes the position to the repository unchanged.
     */
    fun setMeasurementId(position: Int){
        repository.setMeasurementId(position)
    }

    fun getDevicesGroupsTitles(): List<String>{
        return repository.getDevicesGroupsTitles()
    }

    fun setTimeAdjust(position: Int){
        repository.setTimeAdjust(position)
    }

    fun getGroup(): String{
        return repository.getGroup()
    }

    fun setDeviceGroup(position: Int){
        repository.setDeviceGroup(position)
    }

    fun getTimezoneTitles(): List<String>{
        return repository.getTimezonesTitles()
    }

    fun getDeviceId(): Int{
        return repository.getDeviceId()
    }

    fun getDeviceIconId(): Int{
        return repository.getDeviceIconId()
    }

    fun setDeviceIconId(type: String, iconId: Int){
        repository.setDeviceIconId(type, iconId)
    }

    fun setDeviceArrowIconData(arrowData: ArrowsColorsModel){
        repository.setDeviceArrowInfo(arrowData)
    }

    fun getDeviceArrowInfo(): ArrowsColorsModel{
        return repository.getDeviceArrowColorModel()
    }

    fun getDeviceInfo(): DeviceCreationModel{
        return repository.getDeviceCreationModel()
    }

    /**
     * updateDevice and createDevice hand the model to the repository unchanged and return nothing,
     * so the caller gets no result from the call itself.
     */
    fun updateDevice(deviceId: Int, device: DeviceCreationModel){
        repository.updateDevice(deviceId,device)
    }

    fun createDevice(device: DeviceCreationModel){
        repository.createDevice(device)
    }

    fun setErrorMessage(message: String?){
        // Assigning value is allowed only on the main thread, so a caller on a background thread
        // must switch threads first. A null message is stored as it is, and the activity's
        // observer skips it.
        errorMessage.value = message
    }

    fun setCallResponse(status:Boolean){
        // Set through value as well, so the same main-thread rule applies. Every call notifies
        // active observers, even when the same status is set twice.
        callStatus.value = status
    }

    fun observeErrorMessage(): MutableLiveData<String>{
        return errorMessage
    }

    fun observeCallStatus(): MutableLiveData<Boolean>{
        return callStatus
    }


}
